// Stand-in for the robot's servo service, which only the robot has: it keeps the positions that
// are set and reads them back, and moves nothing.
package jp.co.sharp.android.robot;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RobotServoManager {

	/** The robot's servo positions by servo id: one set for every manager. */
	private static final Map<Integer, Integer> positions = new ConcurrentHashMap<Integer, Integer>();

	public static RobotServoManager createInstance(Context context) {
		return new RobotServoManager();
	}

	public void startServoControl() {
	}

	public void stopServoControl() {
	}

	/** Sets each servo's position and returns 0, OK as sbs.util.robohon.ServoState numbers it. */
	public int setServoPosition(ServoPosition[] servos, int time) {
		for (ServoPosition servo : servos) {
			positions.put(servo.servo_id, servo.pos);
		}
		return 0;
	}

	/** Fills in each servo's position; one never set is at 0. */
	public void getServoPosition(ServoPosition[] servos) {
		for (ServoPosition servo : servos) {
			servo.pos = positions.getOrDefault(servo.servo_id, 0);
		}
	}
}
