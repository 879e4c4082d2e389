// Stand-in for the host platform: the layout of a field on a form; lock and visible list the
// statuses (new, edit, view, ...) where the field is locked or shown.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;

public class FieldAp extends ControlAp {
    protected Field field;
    protected String lock;
    protected String visible;
    protected boolean quickAddNew;
    protected boolean fireUpdEvt;

    public void setField(Field field) {
        this.field = field;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The edit of the field's kind, keyed by the layout's key. */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = field instanceof IntegerField ? new IntegerEdit() : field instanceof DecimalField ? new DecimalEdit()
                : field instanceof TextField ? new TextEdit() : new FieldEdit();
        edit.setKey(key);
        return edit;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("lock", lock);
        control.put("visible", visible);
        control.put("fireUpdEvt", fireUpdEvt);
        return control;
    }
}
