/*
 * Drives Robohon under Robolectric against the in-process VoiceUIManager, which parses the
 * registered HVML files, records each utterance in spoken, and turns hear() and envEvent() into
 * situation triggers. Each test gets a new Robohon whose service-start broadcast has already been
 * delivered, so the scenarios are registered and the first recorded callback is "started".
 * Assertions compare the service's recorded state with the callbacks that calls collects in order.
 * The static registration flag is restored after each test because tests change it.
 */
package sbs.util.robohon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.co.sharp.android.voiceui.VoiceUIManager;
import jp.co.sharp.android.voiceui.VoiceUIVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RobohonTest {

	/**
	 * The app's own scene name, and the prefix of its variables in the service, such as the
	 * session id.
	 */
	private static final String PACKAGE = "sbs.util.robohon";

	private Context app;
	private VoiceUIManager service;
	private Robohon robohon;
	/**
	 * One entry per callback, in the order it fired, such as "cancel Muted".
	 */
	private List<String> calls = new ArrayList<String>();

	private class Recorder implements RobohonCallback {
		public void onVoiceUIServiceStarted() {
			calls.add("started");
		}

		public void onSpeakComplete() {
			calls.add("complete");
		}

		public void onCancel(CancelReason reason) {
			calls.add("cancel " + reason);
		}

		public void onReject() {
			calls.add("reject");
		}

		public void onRecognize(VoiceRecognition voiceRec) {
			calls.add("recognize " + voiceRec);
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// getService hands back the one manager for this application, so the test sees exactly
		// what Robohon registered with it.
		service = VoiceUIManager.getService(app);
		robohon = new Robohon(app, new Recorder());
		// The en_US locale makes English the system language, which sets both the TTS and the ASR
		// language to "english".
		broadcast("jp.co.sharp.android.voiceui.VOICEUI_SERVICE_STARTED", "en_US");
	}

	@After
	public void tearDown() {
		Robohon.isRegisterScenarioWhenServiceStarted = true;
	}

	private void broadcast(String action, String locale) {
		app.sendBroadcast(new Intent(action).putExtra("locale", locale));
		// sendBroadcast only queues the intent; idling the main looper runs the receivers before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AudioManager audio() {
		return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	private String hvml(String name) {
		return new File(app.getFilesDir(), "hvml/" + name).getAbsolutePath();
	}

	@Test
	public void serviceStartRegistersScenariosAndPreparesTheRobot() {
		assertTrue(robohon.isVoiceUIServiceStarted());
		assertEquals(Arrays.asList("started"), calls);
		assertEquals(new HashSet<String>(Arrays.asList(hvml("system.hvml"), hvml("greeting.hvml"))), service.scenarios);
		assertEquals(Collections.singleton(hvml("greeting_home.hvml")), service.homeScenarios);
		assertEquals("english", service.ttsLanguage);
		assertEquals("english", service.asrLanguage);
		// State.valueOf(3) is ActiveNoListen, so listening starts off.
		assertEquals(State.ActiveNoListen, robohon.getState());
		assertTrue(service.scenes.contains(PACKAGE));

		// With the flag cleared, a later start still reports "started" but registers nothing.
		Robohon.isRegisterScenarioWhenServiceStarted = false;
		service.scenarios.clear();
		service.homeScenarios.clear();
		broadcast("jp.co.sharp.android.voiceui.VOICEUI_SERVICE_STARTED", "en_US");
		assertEquals(Arrays.asList("started", "started"), calls);
		assertTrue(service.scenarios.isEmpty() && service.homeScenarios.isEmpty());
	}

	@Test
	public void scenarioRequestRegistersScenarios() {
		robohon.release();
		service.scenarios.clear();
		service.homeScenarios.clear();
		new File(hvml("system.hvml")).delete();
		// The request registers the same paths even after release and with system.hvml deleted.
		broadcast("jp.co.sharp.android.voiceui.REQUEST_SCENARIO", null);
		assertEquals(new HashSet<String>(Arrays.asList(hvml("system.hvml"), hvml("greeting.hvml"))), service.scenarios);
		assertEquals(Collections.singleton(hvml("greeting_home.hvml")), service.homeScenarios);
	}

	@Test
	public void speakSpeaksWithEmotionAndBehavior() throws Exception {
		robohon.speak("Hello");
		robohon.speak(Locale.JAPANESE, "こんにちは");
		assertEquals("japanese", service.ttsLanguage);
		robohon.speak("Now", true);
		// Speech without an emotion or behavior uses happiness-1 and assign; a Locale argument
		// switches the TTS language; a Behavior alone speaks empty text. Each utterance gives one
		// "complete".
		robohon.speak("Sad", Emotion.Sadness_2, Behavior.Assign);
		robohon.speak("Dance", false, Emotion.Anger_1, "dance");
		robohon.speak(Behavior.Assign);
		robohon.waitForSpeechToFinish();
		assertEquals(Arrays.asList("happiness-1 assign: Hello", "happiness-1 assign: こんにちは", "happiness-1 assign: Now",
				"sadness-2 assign: Sad", "anger-1 dance: Dance", "happiness-1 assign: "), service.spoken);
		assertEquals(Arrays.asList("started", "complete", "complete", "complete", "complete", "complete", "complete"), calls);
	}

	@Test
	public void speakWaitingWhileTheSessionChangesIsDropped() throws Exception {
		// The second speak must block behind the first, so it starts inside the first one's
		// completion callback.
		final Thread waiting = new Thread(() -> {
			try {
				robohon.speak("Two");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		robohon.setCallback(new Recorder() {
			@Override
			public void onSpeakComplete() {
				// The second speak waits for this one, then finds the session changed.
				waiting.start();
				long end = System.currentTimeMillis() + 5000;
				// Polls for up to 5000 ms until the thread is blocked waiting, then changes the
				// session, so the waiting speak is dropped and only "One" is spoken.
				while (waiting.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) {
					Thread.yield();
				}
				robohon.setSessionId("next");
			}
		});
		robohon.speak("One");
		waiting.join();
		assertEquals(Arrays.asList("happiness-1 assign: One"), service.spoken);
	}

	@Test(timeout = 10000)
	public void stopSpeechReleasesCallersOfAnUtteranceThatNeverEnded() throws Exception {
		// A path with no file makes the service's parse fail with IllegalStateException before
		// anything is spoken.
		service.homeScenarios.add(hvml("gone_home.hvml"));
		try {
			robohon.speak("Lost");
		} catch (IllegalStateException e) {
			// The service failed before it spoke, so no end event will come.
		}
		service.homeScenarios.clear();
		// Without this, the next speak would wait for an end event that never comes; the timeout
		// turns such a hang into a failure.
		robohon.stopSpeech();
		robohon.speak("Again");
		assertEquals(Arrays.asList("happiness-1 assign: Again"), service.spoken);
	}

	@Test
	public void speakRefusedOrCancelledIsReported() throws Exception {
		robohon.disableScene();
		// With the app's scene off, no active scenario has the accost, so the service rejects it
		// and "reject" is recorded.
		robohon.enableScene("other");
		robohon.speak("Hello");
		robohon.enableScene();
		// A silent ringer makes the service cancel the action unspoken, which is reported as
		// Muted.
		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		robohon.speak("Hello");
		assertTrue(service.spoken.isEmpty());
		assertEquals(Arrays.asList("started", "reject", "cancel Muted"), calls);
	}

	@Test
	public void cancelWhenNotMutedIsOther() {
		VoiceUIVariable function = new VoiceUIVariable("function", VoiceUIVariable.VariableType.STRING);
		function.setStringValue("speak-done");
		VoiceUIVariable session = new VoiceUIVariable("session_id", VoiceUIVariable.VariableType.STRING);
		session.setStringValue(robohon.getSessionId());
		// A cancellation for this session while the ringer is normal is reported as Other.
		robohon.onVoiceUIActionCancelled(Arrays.asList(function, session));
		assertEquals(Arrays.asList("started", "cancel Other"), calls);
	}

	@Test
	public void utteranceOfAnotherSessionReleasesWaitersWithoutCallback() throws Exception {
		// The session id in the speech is filled from the service's variable, so the utterance
		// belongs to another session: it is spoken, but no callback fires, and waiters are still
		// released.
		service.variables.put(PACKAGE + ":session_id", "0xOTHER");
		robohon.speak("Hello");
		audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Muted by vibrate, this one is cancelled, again with no callback.
		robohon.speak("Hello");
		robohon.waitForSpeechToFinish();
		assertEquals(Arrays.asList("happiness-1 assign: Hello"), service.spoken);
		assertEquals(Arrays.asList("started"), calls);
	}

	@Test
	public void profileAndPoseAreReadFromTheService() throws Exception {
		service.variables.put("resolver:contacts:robot_name", "ロボ");
		service.variables.put("resolver:contacts:user:name_for_speech", "Ken &amp; &lt;b&gt;Mia&lt;/b&gt;");
		service.variables.put("resolver:contacts:user:birthday", "2000/1/5");
		service.variables.put("resolver:pose", "hand_sit");
		assertEquals("ロボ", robohon.getName());
		assertEquals("Ken &amp; &lt;b&gt;Mia&lt;/b&gt;", robohon.getUserNameForSpeech());
		// The raw value keeps its entities; getUserName decodes them and drops the tags, so "Ken
		// &amp; &lt;b&gt;Mia&lt;/b&gt;" becomes "Ken & Mia".
		assertEquals("Ken & Mia", robohon.getUserName());
		// "2000/1/5" reads as 5 January 2000; GregorianCalendar months count from 0.
		assertEquals(new GregorianCalendar(2000, 0, 5).getTime(), robohon.getUserBirthday());
		assertEquals(Pose.HandSit, robohon.getPose());
	}

	@Test
	public void unknownProfileReadsEmptyAndABadBirthdayNull() throws Exception {
		service.variables.put("resolver:contacts:user:birthday", "soon");
		// Unset variables fill as "", so the profile reads as empty, while "soon" is not a date
		// and gives null.
		assertEquals("", robohon.getName());
		assertEquals("", robohon.getUserName());
		assertNull(robohon.getUserBirthday());
		assertNull(robohon.getPose());
	}

	@Test
	public void rejectedResolverGivesNoReject() throws Exception {
		robohon.disableScene();
		robohon.enableScene("other");
		// Resolving outside the app's scene gives null rather than a reject callback.
		assertNull(robohon.getName());
		robohon.enableScene();
		robohon.speak("Hello");
		assertEquals(Arrays.asList("started", "complete"), calls);
	}

	@Test
	public void listeningDeliversWhatTheUserSays() throws Exception {
		// Listening starts off, so this is not heard.
		service.hear("まえ", "マエ");
		robohon.enableListening();
		service.hear("こんにちは", "コンニチハ");
		robohon.enableListening(Locale.KOREAN);
		assertEquals("korean", service.asrLanguage);
		// The recognizer's retry error is delivered with null text and kana.
		service.hear("ＶＯＩＣＥＰＦＡ＿ＥＲＲ＿ＲＥＣＯＧＮＩＺＥ＿ＲＥＴＲＹ", "ＶＯＩＣＥＰＦＡ＿ＥＲＲ");
		robohon.disableListening();
		service.hear("あと", "アト");
		assertEquals(Arrays.asList("started", "recognize こんにちは(コンニチハ)", "recognize null(null)"), calls);
	}

	@Test
	public void environmentEventsReachTheirMethods() {
		final List<String> events = new ArrayList<String>();
		robohon.setEnvironmentEventCallback((EnvironmentEventCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {EnvironmentEventCallback.class}, (proxy, method, args) -> events.add(method.getName().toLowerCase())));
		List<String> expected = new ArrayList<String>();
		for (String event : new String[] {"put_down_standup", "charge_start", "charge_stop", "low_batt", "stop_alarm",
				"earphone_connect", "location", "put_down_back", "shake", "upside_down", "servo_moved"}) {
			service.envEvent(event);
			// Each event maps to "on" plus its value without underscores, e.g. "charge_start" to
			// "onchargestart".
			expected.add("on" + event.replace("_", ""));
		}
		assertEquals(expected, events);
	}

	@Test
	public void languagesAreSet() throws Exception {
		robohon.setTtsLanguage(Locale.CHINESE);
		robohon.setAsrLanguage(Locale.KOREAN);
		assertEquals("chinese", service.ttsLanguage);
		assertEquals("korean", service.asrLanguage);
		// Setting the TTS and ASR languages leaves the system language from the start broadcast.
		assertEquals(Locale.ENGLISH, robohon.getSystemLanguage());
	}

	@Test
	public void unsupportedLanguagesFallBackToTheSystems() throws Exception {
		broadcast("jp.co.sharp.android.voiceui.VOICEUI_SERVICE_STARTED", "ko_KR");
		robohon.setTtsLanguage(Locale.FRENCH);
		robohon.setAsrLanguage(Locale.GERMAN);
		// French and German are not supported, so both settings fall back to the system language,
		// Korean.
		assertEquals("korean", service.ttsLanguage);
		assertEquals("korean", service.asrLanguage);
		broadcast("jp.co.sharp.android.voiceui.VOICEUI_SERVICE_STARTED", "fr_FR");
		// An unsupported system locale at start leaves the earlier system language in place.
		assertEquals(Locale.KOREAN, robohon.getSystemLanguage());
	}

	@Test
	public void scenesAreEnabledAndDisabled() throws Exception {
		robohon.enableScene("game");
		robohon.disableScene();
		// disableScene() with no name removes only the app's own scene.
		assertEquals(Arrays.asList("game"), new ArrayList<String>(service.scenes));
		robohon.disableScene("game");
		robohon.enableScene();
		assertEquals(Arrays.asList(PACKAGE), new ArrayList<String>(service.scenes));
	}

	@Test
	public void stateFollowsTheServiceAndMuteTheRinger() throws Exception {
		robohon.enableListening();
		assertEquals(State.Active, robohon.getState());
		assertFalse(robohon.isMuted());
		// Muted means a non-normal ringer with no wired headset, the same rule the service uses
		// before speaking.
		audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(robohon.isMuted());
		audio().setWiredHeadsetOn(true);
		assertFalse(robohon.isMuted());
	}

	@Test
	public void servoPositionIsSetAndRead() throws Exception {
		// The neck servo moves to 30 over 100, and its position reads back as 30.
		assertEquals(ServoState.OK.getValue(), robohon.setServoPosition(Servo.SERVO_NECK, 30, 100));
		assertEquals(30, robohon.getServoPosition(Servo.SERVO_NECK));
	}

	@Test
	public void releaseTurnsTheMicOnAndStopsListening() {
		robohon.setEnvironmentEventCallback(new EnvironmentEventCallbackAdapter() {
			@Override
			public void onShake() {
				calls.add("shake");
			}
		});
		robohon.release();
		// Release turns the mic back on, which the service reports as Active.
		assertEquals(State.Active, robohon.getState());
		assertFalse(service.scenes.contains(PACKAGE));
		// Even with the scene back on, speech, a shake and a new start reach no callback after
		// release.
		service.scenes.add(PACKAGE);
		service.hear("こんにちは", "コンニチハ");
		service.envEvent("shake");
		broadcast("jp.co.sharp.android.voiceui.VOICEUI_SERVICE_STARTED", "en_US");
		assertEquals(Arrays.asList("started"), calls);
	}
}
