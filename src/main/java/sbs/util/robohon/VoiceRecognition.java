/*
 * Mutable holder for a recognition result, storing the basic form and its kana reading.
 */
package sbs.util.robohon;

public class VoiceRecognition {
	private String basic;
	private String kana;

	public VoiceRecognition(String basic, String kana) {
		this.basic = basic;
		this.kana = kana;
	}

	public void setBasic(String basic) {
		this.basic = basic;
	}

	public String getBasic() {
		return basic;
	}

	public void setKana(String kana) {
		this.kana = kana;
	}

	public String getKana() {
		return kana;
	}

	/**
	 * Renders the result as basic(kana), and a null field prints as the text null.
	 */
	@Override
	public String toString() {
		return getBasic() + "(" + getKana() + ")";
	}

}
