/*
 * Servo result codes, where zero means success and each negative value names a failure cause.
 */
package sbs.util.robohon;

public enum ServoState {
	OK(0), Failed(-1), Temp(-2), BatteryLow(-3), Locked(-4), Audio(-5), USB(-6), HwError(-8), HwFatal(-9), Manner(-11), TempLow(-12), Cradle(-9999);

	private int value;

	private ServoState(int value) {
		this.value = value;
	}

	/**
	 * Returns null for any code that is not listed, such as -7 or -10.
	 */
	public static ServoState valueOf(int value) {
		for (ServoState s : ServoState.values()) {
			if (s.getValue() == value) {
				return s;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}
}
