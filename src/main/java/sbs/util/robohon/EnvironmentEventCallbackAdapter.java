/*
 * Gives every environment event an empty body, so a subclass overrides only the events it handles
 * and the rest are silently ignored.
 */
package sbs.util.robohon;

/**
 * Abstract, so it can only be used through a subclass, even one that overrides nothing.
 */
public abstract class EnvironmentEventCallbackAdapter implements EnvironmentEventCallback {

	@Override
	public void onPutDownStandup() {
	}

	@Override
	public void onChargeStart() {
	}

	@Override
	public void onChargeStop() {
	}

	@Override
	public void onLowBatt() {
	}

	@Override
	public void onStopAlarm() {
	}

	@Override
	public void onEarphoneConnect() {
	}

	@Override
	public void onLocation() {
	}

	@Override
	public void onPutDownBack() {
	}

	@Override
	public void onShake() {
	}

	@Override
	public void onUpsideDown() {
	}

	@Override
	public void onServoMoved() {
	}
}
