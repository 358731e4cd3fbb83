// Stand-in for the robot's voice UI SDK, which only the robot has: a named value that the voice
// service and the app hand each other.
package jp.co.sharp.android.voiceui;

public class VoiceUIVariable {

	public enum VariableType {
		STRING
	}

	private String name;
	private String stringValue = "";
	private String extraInfo;

	public VoiceUIVariable(String name, VariableType type) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
