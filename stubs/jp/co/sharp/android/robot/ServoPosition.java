// Stand-in for the robot's servo SDK, which only the robot has: one servo and its position.
package jp.co.sharp.android.robot;

public class ServoPosition {
	public int servo_id;
	public int pos;
}
