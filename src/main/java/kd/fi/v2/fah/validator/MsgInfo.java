/*
 * Holds one field validation failure with the row object and field config it came from, and turns
 * it into report data: the root record's id, number, org and save flag, the field id and model
 * number, a raw value capped at 100 characters, and a localized message that names the entry rows
 * by their seq values.
 */
package kd.fi.v2.fah.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

/**
 * @Description: Validation error info of a field value
 */
public class MsgInfo {

    private static final String SAVE_DEFAULT = "savedefault";
    // Error message
    private String msg;
    private DataModelFieldCfg fieldCfg;
    private SimpleDynamicObject sdo;
    // Original value
    private Object fieldValue;

    public MsgInfo(String msg, DataModelFieldCfg fieldCfg, SimpleDynamicObject sdo, Object fieldValue) {
        this.msg = msg;
        this.fieldCfg = fieldCfg;
        this.sdo = sdo;
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        return "MsgInfo{" +
                "msg='" + msg + '\'' +
                '}';
    }

    public Long getDataId() {
        return (Long) sdo.getRoot().getPkValue();
    }

    public Long getFieldId() {
        return fieldCfg.getId();
    }

    public String getOriValue() {
        if (null == fieldValue) {
            return "";
        }
        String value = String.valueOf(fieldValue);
        // Values longer than 100 characters are cut to their first 100; a null value yields an
        // empty string.
        if (value.length() > 100) {
            return value.substring(0, 100);
        }
        return value;
    }

    public String getMsg() {
        // The row prefix depends on depth: a row with no parent gets none, a row whose parent is
        // the root is named as a main entry row, and a deeper row names both its parent main entry
        // row and its own sub entry row, each by its seq field.
        String rowMsg;
        if (null == sdo.getParent()) {//没有上级结构
            rowMsg = "";
        } else if (null == sdo.getParent().getParent()) {//只有一级结构
            String mainNumber = sdo.getDynamicObjectType().getName();
            String mainName = fieldCfg.getParent().getName();
            String mainEntry = getEntryName(mainName, mainNumber);
            rowMsg = String.format(ResManager.loadKDString("%1$s主分录第%2$d行：", "MsgInfo_3", "fi-ai-common"), mainEntry, sdo.getInt("seq"));
        } else {//两级结构
            String sonNumber = sdo.getDynamicObjectType().getName();
            String sonName = fieldCfg.getParent().getName();
            String sonEntry = getEntryName(sonName, sonNumber);
            // The main entry label stays empty when the field's parent collection has no parent
            // group, so the message then starts directly with the row numbers.
            String mainEntry = "";
            DataModelFieldCollection parentGroup = fieldCfg.getParent().getParentGroup();
            if (parentGroup != null) {
                String mainNumber = sdo.getParent().getDynamicObjectType().getName();
                String mainName = parentGroup.getName();
                mainEntry = getEntryName(mainName, mainNumber);
            }
            rowMsg = String.format(ResManager.loadKDString("%1$s主分录第%2$d行%3$s子分录第%4$d行：", "MsgInfo_1", "fi-ai-common"), mainEntry, sdo.getParent().getInt("seq"), sonEntry, sdo.getInt("seq"));
        }
        String field = getEntryName(fieldCfg.getName(), fieldCfg.getNumber());
        return String.format(ResManager.loadKDString("%1$s%2$s校验不通过，%3$s", "MsgInfo_4", "fi-ai-common"), rowMsg, field, msg);
    }

    private String getEntryName(String name, String number) {
        // For example, name Amount and number amt give 【Amount】(amt).
        return "【" + name + "】(" + number + ")";
    }

    public String getExtDataNum() {
        // The ext data number
        return sdo.getRoot().getString("number");
    }

    public String getModelNum() {
        // Climbs two levels from the field config, from its collection to that collection's
        // parent, to reach the model number.
        return fieldCfg.getParent().getParent().getNumber();
    }

    public Long getOrgId() {
        return sdo.getRoot().getLong("org_id");
    }

    public boolean getSaveFlag() {
        return sdo.getRoot().getBoolean(SAVE_DEFAULT);
    }
}
