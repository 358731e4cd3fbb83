/*
 * Voice service states, each keyed by an integer code.
 */
package sbs.util.robohon;

public enum State {
	Unknown(0), Stop(1), Active(2), ActiveNoListen(3);

	private int value;

	private State(int value) {
		this.value = value;
	}

	/**
	 * An unlisted code falls back to Unknown rather than null, so 5 gives Unknown.
	 */
	public static State valueOf(int value) {
		for (State s : State.values()) {
			if (s.getValue() == value) {
				return s;
			}
		}
		return Unknown;
	}

	public int getValue() {
		return value;
	}
}
