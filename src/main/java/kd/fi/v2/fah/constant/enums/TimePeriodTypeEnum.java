/*
 * Encodes time-period granularities from Day (1) to Year (6) as byte codes for IByteCodeEnum.
 * Constants can be looked up from a Byte, from decimal text, or through parse.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.bd.consts.IByteCodeEnum;

/**
 * 计量单位：年、半年、季、月、周、日
 */
public enum TimePeriodTypeEnum implements IByteCodeEnum<TimePeriodTypeEnum> {
	Day((byte)1),
	Week((byte) 2),
	Month((byte) 3),
	Quarter((byte) 4),
	HalfYear((byte) 5),
	Year((byte) 6);

	private byte code;

	TimePeriodTypeEnum(byte code){
		this.code =code;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * Code 0, any code above 6 and a null code all yield null.
	 */
	public static TimePeriodTypeEnum getEnum(Byte code){
		if(code == null){
			return null;
		}
		switch (code) {
			case 1:return TimePeriodTypeEnum.Day;
			case 2:return TimePeriodTypeEnum.Week;
			case 3:return TimePeriodTypeEnum.Month;
			case 4:return TimePeriodTypeEnum.Quarter;
			case 5:return TimePeriodTypeEnum.HalfYear;
			case 6:return TimePeriodTypeEnum.Year;
			default:return null;
		}
	}
	/**
	 * For example "3" gives Month; non-numeric or out-of-byte-range text makes Byte.valueOf throw
	 * NumberFormatException.
	 */
	public static TimePeriodTypeEnum getEnum(String code){
		if(code == null){
			return null;
		}
		return getEnum(Byte.valueOf(code));
	}
	@Override
	public TimePeriodTypeEnum parse(Byte code){
		return getEnum(code);
	}
}
