// Stand-in for the host platform: one part of a numbering rule (its kind, the field it takes a
// value from, the format of that value).
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {
    private final String attributeType;
    private final String valueAtribute;
    private final String format;

    public CodeRuleEntryInfo(String attributeType, String valueAtribute, String format) {
        this.attributeType = attributeType;
        this.valueAtribute = valueAtribute;
        this.format = format;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public String getValueAtribute() {
        return valueAtribute;
    }

    public String getFormat() {
        return format;
    }
}
