package sbs.util.robohon;

public enum Behavior {
	Assign("assign", null, null);

	private String value;
	private String preferredSpeech;
	private Emotion preferredEmotion;

	private Behavior(String value, String preferredSpeech, Emotion preferredEmotion) {
		this.value = value;
		this.preferredSpeech = preferredSpeech;
		this.preferredEmotion = preferredEmotion;
	}

	/**
	 * The behavior id that the voice service runs; "assign" lets it pick a motion to fit the speech.
	 */
	public String getValue() {
		return value;
	}

	public String getPreferredSpeech() {
		return preferredSpeech;
	}

	public Emotion getPreferredEmotion() {
		return preferredEmotion;
	}
}
