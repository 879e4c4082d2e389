/*
 * Defines two publication states, unpublished with code "A" and published with code "C". Each
 * carries a localized name resolved on every getName call.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum StatusEnum {

	UNPUBLISHED("A", new MultiLangEnumBridge("\u6682\u5b58\u6001", "StatusEnum_0", "fi-ai-common")),
	PUBLISHED("C", new MultiLangEnumBridge("\u53d1\u5e03\u6001", "StatusEnum_1", "fi-ai-common")),;

	private String code;
	private MultiLangEnumBridge bridge;

	StatusEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return bridge.loadKDString();
	}

}
