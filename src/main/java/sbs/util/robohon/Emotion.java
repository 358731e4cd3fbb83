/*
 * Pairs an emotion type with an intensity level from one to four. Each constant stores both as
 * strings, toString joins them with a hyphen, and the two-argument valueOf finds the constant that
 * matches both strings.
 */
package sbs.util.robohon;

public enum Emotion {
	Happiness_1("happiness", "1"), Happiness_2("happiness", "2"), Happiness_3("happiness", "3"), Happiness_4("happiness", "4"),
	Sadness_1("sadness", "1"), Sadness_2("sadness", "2"), Sadness_3("sadness", "3"), Sadness_4("sadness", "4"),
	Anger_1("anger", "1"), Anger_2("anger", "2"), Anger_3("anger", "3"), Anger_4("anger", "4");

	private String type;
	private String level;

	private Emotion(String type, String level) {
		this.type = type;
		this.level = level;
	}

	/**
	 * Scans every constant and compares both strings ignoring case, returning null when none
	 * match. For example, ("SADNESS", "2") gives Sadness_2, while ("sadness", "5") or a null
	 * argument gives null.
	 */
	public static Emotion valueOf(String type, String level) {
		for (Emotion e : Emotion.values()) {
			if (e.getType().equalsIgnoreCase(type) && e.getLevel().equalsIgnoreCase(level)) {
				return e;
			}
		}
		return null;
	}

	public String getType() {
		return type;
	}

	public String getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return getType() + "-" + getLevel();
	}

}
