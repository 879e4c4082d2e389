/*
 * Lists the keys that identify matchable elements of a voucher template, each with a code, a
 * descriptive path and a quote-or-brace mark. isKeyMatched tests whether a raw key is one of these
 * codes, either bare or wrapped in double quotes or braces, or whether it is a data-model key
 * carrying the fah_e_ prefix.
 */
package kd.fi.v2.fah.constant.enums;

public enum VchTemplateMatchKeyEnum {

	FieldName("FieldName", "FilterCondition.FilterRow.FieldName", "\""),
	ExprTran("ExprTran", "", null),
	Expression("Expression", "FilterSet.ExprTran(Expression)", null),
	SourceAndTargetFieldcol("SourceAndTargetFieldcol", "SourceAndTargetFieldcol Key = \"fah_e_\"", null),
	ExplanationSet("ExplanationSet", "BizGroups.VchEntrys.ExplanationSet", "{"),
	Exp("Exp", "BizGroups.VchEntrys.AcctsSet", null),
	LocalAmountSet("LocalAmountSet", "BizGroups.VchEntrys.LocalAmountSet", "\""),
	OriAmountSet("OriAmountSet", "BizGroups.VchEntrys.OriAmountSet", "\""),
	SourceFieldKey("SourceFieldKey", "AcctsSet.FactorMaps.SourceFieldKey", "\""),
	Expvalentity("Expvalentity", "AcctsSet.FactorMaps.Expvalentity", "\""),
	;

	/**
	 * isKeyMatched checks this prefix both at the start of the key and after a leading double
	 * quote.
	 */
	public static final String DATAMODEL_PREFIX = "fah_e_";
	private String code;
	private String desc;
	private String mark;

	VchTemplateMatchKeyEnum(String code, String desc, String mark) {
		this.code = code;
		this.desc = desc;
		this.mark = mark;
	}

	/**
	 * Traces: "fah_e_amount" matches on the first constant through the prefix, "{FieldName}"
	 * matches through the brace form, and "\"Exp\"" matches once the loop reaches Exp. Quotes and
	 * braces are tried for every code, since mark is not consulted. key must be non-null, because
	 * key.startsWith would throw NullPointerException.
	 */
	public static boolean isKeyMatched(String key) {
		VchTemplateMatchKeyEnum[] values = VchTemplateMatchKeyEnum.values();
		for (VchTemplateMatchKeyEnum value : values) {
			if (value.getCode().equals(key) || key.startsWith(DATAMODEL_PREFIX)) {
				return true;
			}else {
				String s = "\"" + value.getCode() + "\"";
				String s1 = "{" + value.getCode() + "}";
				if (s.equals(key) || s1.equals(key) || key.startsWith("\"" + DATAMODEL_PREFIX)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public String getMark() {
		return mark;
	}
}
