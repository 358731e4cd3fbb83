/*
 * Maps each pose to the lowercase string form stored in its value.
 */
package sbs.util.robohon;

public enum Pose {
	Stand("stand"), HandStand("hand_stand"), Sit("sit"), HandSit("hand_sit"), Mobile("mobile"), HandMobile("hand_mobile"), Back("back"), Belly(
			"belly"), HandPhone("hand_phone"), Projector("projector"), Cradle("cradle"), Immobile("immobile");

	private String value;

	private Pose(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Matches the stored string exactly and is case-sensitive, so "stand" gives Stand, while
	 * "Stand", an unknown string or null returns null.
	 */
	public static Pose lookup(String value) {
		for (Pose p : Pose.values()) {
			if (p.value.equals(value)) {
				return p;
			}
		}
		return null;
	}
}
