// Stand-in for the host platform: a compare option of a list column; -1 as input control type
// means the option takes no typed value.
package kd.bos.list.column;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnCompare extends ListColumnComboItem {
    private int inputCtlType;

    public ListColumnCompare(String id, LocaleString name) {
        super(id, name);
    }

    public int getInputCtlType() {
        return inputCtlType;
    }

    public void setInputCtlType(int inputCtlType) {
        this.inputCtlType = inputCtlType;
    }
}
