/*
 * Listener for physical and device events, such as being put down, charging, low battery, shaking
 * or servo movement.
 */
package sbs.util.robohon;

public interface EnvironmentEventCallback {

	void onPutDownStandup();

	void onChargeStart();

	void onChargeStop();

	void onLowBatt();

	void onStopAlarm();

	void onEarphoneConnect();

	void onLocation();

	void onPutDownBack();

	void onShake();

	void onUpsideDown();

	void onServoMoved();
}
