/*
 * Checks that lookups turn the voice service's strings and numbers into the library's constants,
 * and that unknown values give null, except for State, which falls back to Unknown.
 */
package sbs.util.robohon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LookupTest {

	@Test
	public void valuesAreLookedUp() {
		assertEquals(Emotion.Sadness_2, Emotion.valueOf("SADNESS", "2"));
		assertEquals(Pose.HandSit, Pose.lookup("hand_sit"));
		assertEquals(ServoState.Locked, ServoState.valueOf(-4));
		assertEquals(State.ActiveNoListen, State.valueOf(3));
		// A recognition prints as its basic text with the kana in parentheses.
		assertEquals("こんにちは(コンニチハ)", new VoiceRecognition("こんにちは", "コンニチハ").toString());
	}

	@Test
	public void unknownValuesAreNullOrUnknown() {
		assertNull(Emotion.valueOf("joy", "1"));
		assertNull(Pose.lookup("Sit"));
		assertNull(Pose.lookup(null));
		assertNull(ServoState.valueOf(-7));
		assertEquals(State.Unknown, State.valueOf(9));
	}
}
