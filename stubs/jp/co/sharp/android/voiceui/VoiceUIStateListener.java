// Stand-in for the robot's voice UI SDK, which only the robot has: the voice service's state, as
// sbs.util.robohon.State numbers it.
package jp.co.sharp.android.voiceui;

public interface VoiceUIStateListener {

	void onVoiceUIStateChanged(int state);
}
