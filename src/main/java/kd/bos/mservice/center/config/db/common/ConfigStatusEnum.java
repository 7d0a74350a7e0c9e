/*
 * Maps single-character status codes to the insert, update and deleted states.
 */
package kd.bos.mservice.center.config.db.common;

public enum ConfigStatusEnum {
	INSERT('1'),
	UPDATE('2'),
	DELETED('0');

	private char code;

	ConfigStatusEnum(char code) {
		this.code = code;
	}

	public char getCode() {
		return code;
	}

	/**
	 * Compares the whole string with the one-character code, so "1" matches INSERT while "11", an
	 * empty string or null yield null.
	 */
	public static ConfigStatusEnum valueOfCode(String code) {
		ConfigStatusEnum[] values = values();
		for (ConfigStatusEnum statusEnum : values) {
			if (String.valueOf(statusEnum.getCode()).equals(code)) {
				return statusEnum;
			}
		}
		return null;
	}
}
