package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * How a template entry fills one common dimension. The type says where the value comes from: "1"
 * conditional directory (comAsst, the JSON text of a VchTplAgrss), "2" a bill field
 * (comAssistItem) or "3" a formula (exp).
 */
@DataEntityTypeAttribute(name = "VchComAssistEntryInfo")
public class VchComAssistEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The common dimension this row fills. The other fields say where its value comes from.
     */
    private CommonAssistItem comAssist;

    /**
     * Only the source field that matches the type is read. Setting the type does not clear the
     * other two, so they may still hold earlier values.
     */
    private String type;

    /**
     * JSON text that is read as a VchTplAgrss when the type is "1".
     */
    private String comAsst;

    private String comAssistItem;

    private String exp;

    @ComplexPropertyAttribute(name = "ComAssist")
    public CommonAssistItem getComAssist() {
        return comAssist;
    }

    public void setComAssist(CommonAssistItem comAssist) {
        this.comAssist = comAssist;
    }

    @SimplePropertyAttribute(name = "Type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @SimplePropertyAttribute(name = "ComAsst")
    public String getComAsst() {
        return comAsst;
    }

    public void setComAsst(String comAsst) {
        this.comAsst = comAsst;
    }

    @SimplePropertyAttribute(name = "ComAssistItem")
    public String getComAssistItem() {
        return comAssistItem;
    }

    public void setComAssistItem(String comAssistItem) {
        this.comAssistItem = comAssistItem;
    }

    @SimplePropertyAttribute(name = "Exp")
    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }
}
