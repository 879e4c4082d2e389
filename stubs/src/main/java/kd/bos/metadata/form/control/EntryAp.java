// Stand-in for the host platform: the layout of an entry grid; its items are the columns and
// column groups.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class EntryAp extends ControlAp {
    protected final List<ControlAp> items = new ArrayList<>();
    protected boolean showSeq;
    protected boolean splitPage;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        grid.setEntryKey(key);
        grid.setSplitPage(splitPage);
        for (ControlAp item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp item : items) {
            columns.add(item.createControl());
        }
        control.put("showSeq", showSeq);
        control.put("columns", columns);
        return control;
    }
}
