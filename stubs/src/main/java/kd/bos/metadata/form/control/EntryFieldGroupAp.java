// Stand-in for the host platform: a group of columns under one heading in an entry grid.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class EntryFieldGroupAp extends ControlAp {
    protected final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Control buildRuntimeControl() {
        Container group = new Container();
        group.setKey(key);
        for (ControlAp item : items) {
            group.getItems().add(item.buildRuntimeControl());
        }
        return group;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp item : items) {
            columns.add(item.createControl());
        }
        control.put("columns", columns);
        return control;
    }
}
