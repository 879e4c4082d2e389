/*
 * Lists the value types a field of an external data model can have, and maps them to three other
 * forms: a stored byte code, a flex attribute column prefix with its value column index, and the
 * converter's common data type. getEnum and parse read a stored code back, and getEnumByNumber
 * reads a type word given as text. convertToCommonDataType picks the converter type.
 */
package kd.fi.v2.fah.constant.enums;

import java.util.Locale;

import kd.fi.bd.consts.IByteCodeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 外部数据模型 字段值类型
 */
public enum DataValueTypeEnum implements IByteCodeEnum<DataValueTypeEnum> {

    /**
     * Arguments are the stored code, the flex column prefix and the value column index; every
     * constant with the same prefix uses the same index: IDAttr 0, TxtAttr 1, DateAttr 2, NumAttr
     * 3, CharAttr 4.
     */
    Date((byte) 0, "DateAttr", 2),
    BaseProp((byte) 1, "IDAttr", 0),
    AssistProp((byte) 2, "IDAttr", 0),
    Decimal((byte) 3, "NumAttr", 3),

    Int((byte) 4, "IDAttr", 0),

    Bool((byte) 5, "CharAttr", 4),

    String((byte) 6, "TxtAttr", 1),

    Amount((byte) 7, "NumAttr", 3),

    //值集类型
    FahValueSet((byte) 20, "TxtAttr", 1),

    /**
     * 金蝶系统补充字段类型
     **/
    Kingdee_AccountTable((byte) 21, "TxtAttr", 1),

    Kingdee_AcctAssistDim((byte) 22, "IDAttr", 0),

    Kingdee_BillDropDownList((byte) 23, "TxtAttr", 1),

    Kingdee_BillField((byte) 24, "TxtAttr", 1),

    Kingdee_CashFlow((byte) 25, "TxtAttr", 1),

    /**
     * 系统字段 单据编号
     **/
    BillNo((byte) 97, "TxtAttr", 1),

    Entry((byte) 98, "TxtAttr", 1),

    UploadFile((byte) 99, "TxtAttr", 1);


    /**
     * Codes are spread over 0-7, 20-25 and 97-99; getEnum must gain a case whenever a constant is
     * added, or its code reads back as null.
     */
    private byte code;
    //kd_ai_common_v2 .flex
    private String flexColumnPrefix;
    private int flexValueColumnSeqNo;


    DataValueTypeEnum(byte code, String flexColumnPrefix, int flexValueColumnSeqNo) {
        this.code = code;
        this.flexColumnPrefix = flexColumnPrefix;
        this.flexValueColumnSeqNo = flexValueColumnSeqNo;
    }

    public byte getCode() {
        return code;
    }

    public String getFlexColumnPrefix() {
        return flexColumnPrefix;
    }

    public int getFlexValueColumnSeqNo() {
        return flexValueColumnSeqNo;
    }

    /**
     * With asDBField the prefix gets a leading "f", so BaseProp gives "fIDAttr" instead of
     * "IDAttr".
     */
    public String getFlexColumnPrefix(boolean asDBField) {
        return asDBField ? "f" + flexColumnPrefix : flexColumnPrefix;
    }

    public static DataValueTypeEnum getEnum(Byte code) {
        if (code == null)
            return null;
        switch (code) {
            case (byte) 0:
                return Date;
            case (byte) 1:
                return BaseProp;
            case (byte) 2:
                return AssistProp;
            case (byte) 3:
                return Decimal;
            case (byte) 4:
                return Int;
            case (byte) 5:
                return Bool;
            case (byte) 6:
                return String;
            case (byte) 7:
                return Amount;
            case (byte) 20:
                return FahValueSet;
            case (byte) 21:
                return Kingdee_AccountTable;
            case (byte) 22:
                return Kingdee_AcctAssistDim;
            case (byte) 23:
                return Kingdee_BillDropDownList;
            case (byte) 24:
                return Kingdee_BillField;
            case (byte) 25:
                return Kingdee_CashFlow;
            case (byte) 97:
                return BillNo;
            case (byte) 98:
                return Entry;
            case (byte) 99:
                return UploadFile;
            default:
                return null;
        }
    }

    /**
     * Parses the text with Byte.valueOf, so "20" gives FahValueSet. Text that is not a whole
     * number from -128 to 127, such as "300", throws NumberFormatException.
     */
    public static DataValueTypeEnum getEnum(String code) {
        if (code == null)
            return null;
        return getEnum(Byte.valueOf(code));
    }

    @Override
    public DataValueTypeEnum parse(Byte code) {
        return getEnum(code);
    }

    /**
     * Matching ignores case under Locale.ROOT, so the result does not vary with the default
     * locale. Both "number" and "amount" give Decimal, never Amount, and empty or unknown words
     * give null.
     */
    public static DataValueTypeEnum getEnumByNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        switch (number.toLowerCase(Locale.ROOT)) {
            case "txt":
                return String;
            case "number":
            case "amount":
                return Decimal;
            case "date":
                return Date;
            case "basedata":
                return BaseProp;
            case "boolean":
                return Bool;
            case "entry":
                return Entry;
            case "assistant":
                return AssistProp;
            default:
                return null;
        }
    }

    /**
     * Date, Bool, Decimal, Amount, String and Int are mapped by hand, and every other type falls
     * back on its flex column prefix: BaseProp with IDAttr gives Long and BillNo with TxtAttr
     * gives String. Bool and Int take Boolean and Integer here, not the Character and Long their
     * prefixes would give. A null type ends at ObjectType.
     */
    public static ObjectConverterFactory.CommonDataTypeEnums convertToCommonDataType(DataValueTypeEnum srcDataType) {
        if (srcDataType != null) {
            switch (srcDataType) {
                case Date:
                    return ObjectConverterFactory.CommonDataTypeEnums.Date;
                case Bool:
                    return ObjectConverterFactory.CommonDataTypeEnums.Boolean;

                case Decimal:
                case Amount:
                    return ObjectConverterFactory.CommonDataTypeEnums.BigDecimal;


                case String:
                    return ObjectConverterFactory.CommonDataTypeEnums.String;

                case Int:
                    return ObjectConverterFactory.CommonDataTypeEnums.Integer;

                default:
                    switch (srcDataType.getFlexColumnPrefix()) {
                        case "DateAttr":
                            return ObjectConverterFactory.CommonDataTypeEnums.Date;
                        case "CharAttr":
                            return ObjectConverterFactory.CommonDataTypeEnums.Character;
                        case "NumAttr":
                            return ObjectConverterFactory.CommonDataTypeEnums.BigDecimal;
                        case "TxtAttr":
                            return ObjectConverterFactory.CommonDataTypeEnums.String;
                        case "IDAttr":
                            return ObjectConverterFactory.CommonDataTypeEnums.Long;
                    }
                    break;
            }
        }
        return ObjectConverterFactory.CommonDataTypeEnums.ObjectType;
    }

}
