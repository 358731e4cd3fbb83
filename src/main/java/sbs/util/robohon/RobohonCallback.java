/*
 * Listener for voice service startup, speech completion, cancellation, rejection and recognized
 * speech.
 */
package sbs.util.robohon;

public interface RobohonCallback {

	void onVoiceUIServiceStarted();

	void onSpeakComplete();

	void onCancel(CancelReason reason);

	void onReject();

	void onRecognize(VoiceRecognition voiceRec);

}
