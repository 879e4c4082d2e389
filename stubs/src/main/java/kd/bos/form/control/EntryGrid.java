// Stand-in for the host platform: the grid that shows the rows of an entry; its items are the
// column controls.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;

public class EntryGrid extends Container {
    protected String entryKey;
    protected IDataModel model;
    protected boolean splitPage;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }
}
