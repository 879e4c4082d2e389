// Stand-in for the host platform: the edit control of a field (of the head, or of an entry when
// the entry key is set).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected String entryKey;
    protected IDataModel model;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The property of the model's entity that the edit shows. */
    public IDataEntityProperty getProperty() {
        return model == null ? null : model.getDataEntityType().findProperty(key);
    }
}
