/*
 * Integer identifiers for the robot's thirteen servo joints, numbered one through thirteen.
 */
package sbs.util.robohon;

public class Servo {
	/**
	 * The numbering does not follow body side: ids 1 to 3 are the right leg, 4 to 10 are the head,
	 * shoulders, arms and neck, and 11 to 13 are the left leg.
	 */
	public static final int SERVO_LEG_TOP_RIGHT = 1;
	public static final int SERVO_LEG_BOTTOM_RIGHT = 2;
	public static final int SERVO_FOOT_RIGHT = 3;
	public static final int SERVO_HEAD_LEFT = 4;
	public static final int SERVO_HEAD_RIGHT = 5;
	public static final int SERVO_SHOULDER_LEFT = 6;
	public static final int SERVO_ARM_RIGHT = 7;
	public static final int SERVO_NECK = 8;
	public static final int SERVO_SHOULDER_RIGHT = 9;
	public static final int SERVO_ARM_LEFT = 10;
	public static final int SERVO_LEG_TOP_LEFT = 11;
	public static final int SERVO_LEG_BOTTOM_LEFT = 12;
	public static final int SERVO_FOOT_LEFT = 13;
}
