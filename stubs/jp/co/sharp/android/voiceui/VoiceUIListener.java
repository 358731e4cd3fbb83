// Stand-in for the robot's voice UI SDK, which only the robot has: what the voice service tells an
// app about the scenarios that it runs.
package jp.co.sharp.android.voiceui;

import java.util.List;

public interface VoiceUIListener {

	void onVoiceUIEvent(List<VoiceUIVariable> list);

	void onVoiceUIActionEnd(List<VoiceUIVariable> list);

	void onVoiceUIActionCancelled(List<VoiceUIVariable> list);

	void onVoiceUIResolveVariable(List<VoiceUIVariable> list);

	void onVoiceUIRejection(VoiceUIVariable variable);

	void onVoiceUISchedule(int schedule);
}
