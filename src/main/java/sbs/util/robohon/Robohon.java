/*
 * Wraps the Voice UI service and the servo manager so an app can make the robot speak, listen for
 * speech, receive environment events and read owner data and pose. The constructor registers a
 * broadcast receiver, and each service-started broadcast runs ACTION_VOICEUI_SERVICE_STARTED,
 * which writes and registers scenario files, applies the speech and recognition languages, turns
 * the mic off and enables the app's scene. speak stores its text, emotion, behavior and session id
 * in mCallbackResolver and fires an accost word. The service then pulls those values through
 * onVoiceUIResolveVariable and reports the end, cancel or rejection through the other listener
 * methods. The flags isPreparing and isSpeaking, each with its own lock object, serialize
 * utterances, while resolveVariables uses two CountDownLatches fed by the listener methods.
 * release unregisters the listeners and receiver and must come last, because it drops the context.
 */
package sbs.util.robohon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.sharp.android.robot.RobotServoManager;
import jp.co.sharp.android.robot.ServoPosition;
import jp.co.sharp.android.voiceui.VoiceUIListener;
import jp.co.sharp.android.voiceui.VoiceUIManager;
import jp.co.sharp.android.voiceui.VoiceUIStateListener;
import jp.co.sharp.android.voiceui.VoiceUIVariable;

/**
 * ロボホンを制御するためのクラスです。<br/>
 * 音声の出力・認識、環境イベントの取得、顔の向きを制御します。
 */
public class Robohon implements VoiceUIListener, VoiceUIStateListener {
	
	/** TAG */
	private static final String TAG				= "Robohon";
	
	/** Voice UIサービスの起動タイムアウト (msec) */
	private static final int VOICE_UI_SERVICE_START_TIMEOUT	= 4000;
	
	/** シーン有効化のタイムアウト (msec) */
	private static final int SCENE_ENABLED_TIMEOUT			= 3000;
	
	/** システムアクション用のデフォルトのタイムアウト (msec) */
	private static final int RESOLVER_DEFAULT_TIMEOUT			= 800;
	
	/** ロボホンの言語を変更する際のタイムアウト (msec) */
	private static final int SET_TTS_LANGUAGE_TIMEOUT		= 5000;
	
	/** HVMLファイルの格納ディレクトリ名 */
	private static final String HVML_DIR 						= "hvml";
	
	/** デフォルトの感情 */
	private static final Emotion DEFAULT_EMOTION				= Emotion.Happiness_1;
	
	/** デフォルトのBehavior */
	private static final Behavior DEFAULT_BEHAVIOR			= Behavior.Assign;
	
	/** ロボホンの音声認識の結果 1 */
	private static final String RECOGNIZE_ERROR 				= "ＶＯＩＣＥＰＦＡ＿ＥＲＲ";
	
	/** ロボホンの音声認識の結果 2 */
	private static final String RECOGNIZE_ERROR_RETRY 		= "ＶＯＩＣＥＰＦＡ＿ＥＲＲ＿ＲＥＣＯＧＮＩＺＥ＿ＲＥＴＲＹ";
	
	/** ロボホンの音声認識の結果 3 */
	private static final String RECOGNIZE_ERROR_NETWORK 		= "ＶＯＩＣＥＰＦＡ＿ＥＲＲ＿ＲＥＣＯＧＮＩＺＥ＿ＮＥＴＷＯＲＫ";
	
	
	/** 登録シナリオ定義をVoice UIサービス起動時に自動登録するか否か (デフォルト:true) */
	public static boolean isRegisterScenarioWhenServiceStarted	= true;
	
	
	/** コンテキスト */
	private Context context;
	
	/** コールバック */
	private RobohonCallback callback;
	
	/** 環境イベントコールバック */
	private EnvironmentEventCallback envEventCallback;
	
	/** ブロードキャスト受信機 */
	private BroadcastReceiver mBroadcastReceiver;
	
	/** VoiceUIマネージャー */
	private VoiceUIManager mVoiceUIManager;
	
	/** ServoManager */
	private RobotServoManager mServoManager;
	
	/** コールバック解決情報 */
	private Map<String, String> mCallbackResolver = new HashMap<String, String>();
	
	/** Voice UIサービスが有効化後に利用可能か */
	private volatile boolean isVoiceUIServiceStarted;
	
	/** シーンが有効化後に利用可能か */
	private volatile boolean isSceneEnabled;
	
	/** システムロケール */
	private Locale systemLocale						= Locale.JAPANESE;
	
	/** 現在の音声合成の言語 */
	private String currentTtsLanguage;
	
	/** 前回の音声合成の言語 */
	private String lastTtsLanguage;
	
	/** 現在の音声認識の言語 */
	private String currentAsrLanguage;
	
	/** セッションID */
	private String sessionId;
	
	/** 最後に発話をセットしたセッションID */
	private String lastSpeakSessionId;
	
	/** 音声認識の結果 */
	private VoiceRecognition voiceRecognition;
	
	
	/** 発話処理中か否か */
	private volatile boolean isSpeaking;
	
	/** 発話処理中のlock */
	private Object speakLock						= new Object();
	
	/** 発話準備中か否か */
	private volatile boolean isPreparing;
	
	/** 発話準備中のlock */
	private Object prepareLock						= new Object();
	
	/** Voice UIの状態 */
	private State state 								= State.Unknown;
	
	/** システムアクション実行中Latch */
	private CountDownLatch resolverLatch;
	
	/** システムアクション終了待ちLatch */
	private CountDownLatch resolverActionEndLatch;
	
	/** システムアクション結果 */
	private Map<String, String> resolverResults	= new HashMap<String, String>();
	
	/** ロボホンの名前(登録時の取得) */
	private String name;
	
	/** ユーザーの名前(登録時の取得) */
	private String userName;
	
	/** 発話に使用するユーザーの名前(登録時の取得) */
	private String userNameForSpeech;
	
	/** ユーザーの誕生日(登録時の取得) */
	private Date userBirthday;
	
	/** Poseの取得 */
	private Pose pose;
	
	/**
	 * Robohonインスタンスを生成します。
	 * 
	 * @param context コンテキストオブジェクト
	 */
	public Robohon(Context context) {
		// Delegates with a null callback, which setCallback can replace later; every place that
		// invokes the callback checks it for null first.
		this(context, null);
	}
	
	/**
	 * Robohonインスタンスを生成します。
	 * 
	 * @param context コンテキストオブジェクト
	 * @param callback コールバック
	 */
	public Robohon(Context context, RobohonCallback callback) {
		// The context stays held until release sets it to null; after that, methods that read it
		// (package name, audio service, files dir) throw NullPointerException.
		this.context = context;
		this.callback = callback;
		
		// This receiver is the only path to ACTION_VOICEUI_SERVICE_STARTED, which is what sets
		// isVoiceUIServiceStarted; until the broadcast arrives, every call routed through
		// checkVoiceUIService blocks for up to 4000 ms and then throws.
		this.mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "onReceive: context=" + context + ", intent=" + intent);
				try {
					// Any exception, including an IOException from writing scenario files, is
					// printed and swallowed here, so the startup steps after the failing one are
					// skipped without the app being told.
					Robohon.this.ACTION_VOICEUI_SERVICE_STARTED(context, intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// Each Robohon instance registers its own receiver for the service-started action, and
		// release unregisters it.
		context.registerReceiver(this.mBroadcastReceiver, new IntentFilter("jp.co.sharp.android.voiceui.VOICEUI_SERVICE_STARTED"));
	}
	
	/**
	 * ロボホンの名前を取得します。
	 * 
	 * @return ロボホンの名前
	 * @throws RemoteException
	 */
	public String getName() throws RemoteException {
		// Lazy fetch: the name stays null until a resolver round returns results, and
		// resolveVariables then stores "" when the service sent no robot name, so later calls stop
		// refetching; a round that times out leaves it null and the next call retries.
		if (this.name == null) {
			this.resolveVariables(RESOLVER_DEFAULT_TIMEOUT);
		}
		return this.name;
	}
	
	/**
	 * ユーザーの名前を取得します。
	 * 
	 * @return ユーザーの名前
	 * @throws RemoteException
	 */
	public String getUserName() throws RemoteException {
		// Same lazy rule as getName; the plain name is derived from the speech name in
		// resolveVariables, so both are filled by the same round.
		if (this.userName == null) {
			this.resolveVariables(RESOLVER_DEFAULT_TIMEOUT);
		}
		return this.userName;
	}
	
	/**
	 * 発話に使用するユーザーの名前を取得します。
	 * 
	 * @return 発話に使用するユーザーの名前
	 * @throws RemoteException
	 */
	public String getUserNameForSpeech() throws RemoteException {
		// Filled by the same resolver round as the plain user name; "" means the round returned
		// data but no speech name.
		if (this.userNameForSpeech == null) {
			this.resolveVariables(RESOLVER_DEFAULT_TIMEOUT);
		}
		return this.userNameForSpeech;
	}
	
	/**
	 * ユーザーの誕生日を取得します。
	 * 
	 * @return ユーザーの誕生日
	 * @throws RemoteException
	 */
	public Date getUserBirthday() throws RemoteException {
		// Unlike the names, the birthday has no "" fallback: it stays null when the value is
		// absent or fails to parse, so each call then repeats a resolver round costing up to about
		// 800 ms of waiting for speech plus 800 ms for the latch.
		if (this.userBirthday == null) {
			this.resolveVariables(RESOLVER_DEFAULT_TIMEOUT);
		}
		return this.userBirthday;
	}
	
	/**
	 * 現在のロボホンの向きを取得します。
	 * 
	 * @return 現在のロボホンの向き
	 * @throws RemoteException
	 */
	public Pose getPose() throws RemoteException {
		// The pose is fetched again on every call. resolveVariables sets pose to null before
		// asking, so a round with no pose value yields null; if speech is still running after the
		// wait, resolveVariables returns false before touching pose and the previous value is
		// returned.
		this.resolveVariables(RESOLVER_DEFAULT_TIMEOUT);
		return this.pose;
	}
	
	/**
	 * セッションIDを取得します。
	 * 
	 * @return セッションID
	 */
	public String getSessionId() {
		if (this.sessionId != null) {
			return this.sessionId;
		} else {
			// Fallback id built from the identity hash, e.g. a hash of 0x1A2B3C gives
			// "0x001A2B3C"; it is stable for the instance, so ids captured and rechecked by speak
			// compare equal until setSessionId changes them.
			return String.format("0x%08X", this.hashCode());
		}
	}
	
	/**
	 * セッションIDを設定します。
	 * 
	 * @param sessionId セッションID
	 */
	public void setSessionId(String sessionId) {
		// Changing the id while a speak call is waiting makes that call return without speaking,
		// and end, cancel or reject events carrying the old id are no longer passed to the
		// callback; setting null returns to the hash-based id.
		this.sessionId = sessionId;
	}
	
	/**
	 * コールバックを設定します。
	 * 
	 * @param callback コールバック
	 */
	public void setCallback(RobohonCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * 環境イベントコールバックを設定します。<br/>
	 * 環境イベントコールバックはデフォルトでは設定されていません。<br/>
	 * 利用するには、Robohonインスタンス生成後、本メソッドを呼び出してEnvironmentEventCallbackをセットしてください。
	 * 
	 * @param callback コールバック
	 */
	public void setEnvironmentEventCallback(EnvironmentEventCallback callback) {
		this.envEventCallback = callback;
	}
	
	/**
	 * 解放処理をします。<br/>
	 * アプリが終了する際には必ずRobohonオブジェクトの解放処理を行ってください。
	 */
	public void release() {
		Log.d(TAG, "#release: synchronized(prepareLock) [S]");
		// Both flags are cleared and waiters notified first, so threads blocked in speak's wait
		// loops see false on their next check and leave their loops.
		synchronized (this.prepareLock) {
			Log.d(TAG, "#release: synchronized(prepareLock) [E]");
			this.isPreparing = false;
			this.prepareLock.notifyAll();
		}
		Log.d(TAG, "#release: synchronized(speakLock) [S]");
		synchronized (this.speakLock) {
			Log.d(TAG, "#release: synchronized(speakLock) [E]");
			this.isSpeaking = false;
			this.speakLock.notifyAll();
		}
		// Talks to the service only if it has started; otherwise checkVoiceUIService inside these
		// calls would block up to 4000 ms and throw. enableListening(null) resets recognition to
		// the system language and turns the mic on before the scene is disabled, and each step has
		// its own try so one failure does not skip the next.
		if (this.isVoiceUIServiceStarted) {
			try {
				this.enableListening(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				this.disableScene();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// mVoiceUIManager is non-null only after getVoiceUIManager has registered both listeners
		// on it, so these unregister calls match those registrations.
		if (this.mVoiceUIManager != null) {
			try {
				this.mVoiceUIManager.unregisterVoiceUIListener(this);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				this.mVoiceUIManager.unregisterVoiceUIStateListener(this);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (this.mBroadcastReceiver != null) {
			this.context.unregisterReceiver(this.mBroadcastReceiver);
		}
		// Dropping the context reference; any later call that needs it throws
		// NullPointerException.
		this.context = null;
	}
	
	/**
	 * Voice UIサービスの起動イベントを処理します。<br/>
	 * 処理中に以下のイベント通知を送信します。<br/>
	 * onVoiceUIServiceStarted
	 * 
	 * @param context コンテキスト
	 * @param intent インテント
	 * @throws RemoteException
	 */
	protected void ACTION_VOICEUI_SERVICE_STARTED(Context context, Intent intent) throws IOException, RemoteException {
		Log.d(TAG, "ACTION_VOICEUI_SERVICE_STARTED: context=" + context + ", threadId=" + Thread.currentThread().getId());
		// The locale extra is matched by prefix after lowercasing, e.g. "en_US" becomes "en_us"
		// and selects ENGLISH; a missing or unmatched value leaves systemLocale as it was,
		// Japanese at first.
		String locale = intent.getStringExtra("locale");
		if (locale != null) {
			locale = locale.toLowerCase();
			if (locale.startsWith("zh")) {
				this.systemLocale = Locale.CHINESE;
			} else if (locale.startsWith("en")) {
				this.systemLocale = Locale.ENGLISH;
			} else if (locale.startsWith("ja")) {
				this.systemLocale = Locale.JAPANESE;
			} else if (locale.startsWith("ko")) {
				this.systemLocale = Locale.KOREAN;
			}
		}
		
		// Clearing the cached handle forces the next getVoiceUIManager call to fetch a handle from
		// the started service and register this object's listeners on it.
		this.mVoiceUIManager = null;
		// Set before the steps below because each of them passes through checkVoiceUIService,
		// which would otherwise poll for 4000 ms and throw.
		this.isVoiceUIServiceStarted = true;
		
		// Static switch shared by all instances. system.hvml is written and registered first, then
		// asset scenarios are copied and every .hvml in the directory is registered; an
		// IOException from either aborts the rest of this method.
		if (Robohon.isRegisterScenarioWhenServiceStarted) {
			Robohon.registerSystemScenario(context);
			Robohon.registerUserScenario(context);
		}
		// The first start uses the system locale; on later starts the saved name such as "english"
		// is mapped back through getLocale and reapplied. getLocale returns null for unknown
		// names, and setTtsLanguage treats null as the system language. A timeout is only printed,
		// and startup continues.
		if (this.currentTtsLanguage == null) {
			try {
				this.setTtsLanguage(this.systemLocale);
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			try {
				this.setTtsLanguage(this.getLocale(this.currentTtsLanguage));
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Recognition language follows the same rule, but a saved name is passed to the service as
		// is, without going through setAsrLanguage.
		if (this.currentAsrLanguage == null) {
			this.setAsrLanguage(this.systemLocale);
		} else {
			VoiceUIManager voiceUIManager = this.getVoiceUIManager(context);
			voiceUIManager.setAsrLanguage(this.currentAsrLanguage);
		}
		// Mic off and scene on before speak waiters are released, so the first utterance after
		// startup finds the scene already enabled.
		this.disableListening();
		this.enableScene();
		
		Log.d(TAG, "#ACTION_VOICEUI_SERVICE_STARTED: synchronized(prepareLock) [S]");
		// Clears flags left from any utterance that was in flight before this start, so speak
		// calls waiting on it can continue.
		synchronized (this.prepareLock) {
			Log.d(TAG, "#ACTION_VOICEUI_SERVICE_STARTED: synchronized(prepareLock) [E]");
			this.isPreparing = false;
			this.prepareLock.notifyAll();
		}
		Log.d(TAG, "#ACTION_VOICEUI_SERVICE_STARTED: synchronized(speakLock) [S]");
		synchronized (this.speakLock) {
			Log.d(TAG, "#ACTION_VOICEUI_SERVICE_STARTED: synchronized(speakLock) [E]");
			this.isSpeaking = false;
			this.speakLock.notifyAll();
		}
		
		// The app is told only after all setup, so it can speak from inside the callback;
		// exceptions thrown by app code are printed and swallowed.
		if (this.callback != null) {
			try {
				this.callback.onVoiceUIServiceStarted();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * アクコスト有効化イベントを処理します。
	 * 
	 * @param context コンテキスト
	 */
	protected void ACTION_VOICEUI_ENABLE_ACCOST(Context context) {
		// Only logs; nothing else happens for this event.
		Log.d(TAG, "ACTION_VOICEUI_ENABLE_ACCOST: context=" + context);
	}
	
	/**
	 * Voice UIサービスが開始済みか否かを返します。
	 * 
	 * @return Voice UIサービスが開始済みの場合にtrue
	 */
	public boolean isVoiceUIServiceStarted() {
		return this.isVoiceUIServiceStarted;
	}
	
	/**
	 * Voice UIサービスが開始済みか否かを確認します。<br/>
	 * 確認中にタイムアウトした場合、RemoteExceptionが発生します。
	 * 
	 * @throws RemoteException タイムアウトの場合
	 */
	protected void checkVoiceUIService() throws RemoteException {
		// Polls every 50 ms: a service that starts 120 ms after the call is seen on the third
		// check, about 150 ms in. After 4000 ms, or on interrupt, it throws RemoteException
		// instead.
		long s = System.currentTimeMillis();
		while (!this.isVoiceUIServiceStarted) {
			if (System.currentTimeMillis() - s >= VOICE_UI_SERVICE_START_TIMEOUT) {
				throw new RemoteException("Unable to start Voice UI Service: timeout=" + VOICE_UI_SERVICE_START_TIMEOUT);
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				throw new RemoteException("Unable to start Voice UI Service: interrupted");
			}
		}
	}
	
	/**
	 * VoiceUIManagerオブジェクトを取得します。
	 * 
	 * @param context コンテキスト
	 * @return VoiceUIManagerオブジェクト
	 * @throws RemoteException
	 */
	protected VoiceUIManager getVoiceUIManager(Context context) throws RemoteException {
		// Creates the handle once and registers both listeners on it;
		// ACTION_VOICEUI_SERVICE_STARTED sets the field back to null so a restarted service gets a
		// fresh handle and fresh registrations.
		if (this.mVoiceUIManager == null) {
			this.mVoiceUIManager = VoiceUIManager.getService(context);
			this.mVoiceUIManager.registerVoiceUIListener(this);
			this.mVoiceUIManager.registerVoiceUIStateListener(this);
		}
		return this.mVoiceUIManager;
	}
	
	/**
	 * ServoManagerオブジェクトを取得します。
	 * 
	 * @param context コンテキスト
	 * @return ServoManagerオブジェクト
	 * @throws RemoteException
	 */
	protected RobotServoManager getServoManager(Context context) throws RemoteException {
		// Cached after the first call; setServoPosition does not go through this cache.
		if (this.mServoManager == null) {
			this.mServoManager = RobotServoManager.createInstance(context);
		}
		return this.mServoManager;
	}
	
	/**
	 * シーンが利用可能か否かを確認します。
	 * 
	 * @throws RemoteException
	 */
	protected void checkSceneEnabled() throws RemoteException {
		// Unlike checkVoiceUIService, this gives up silently after 3000 ms and ignores interrupts,
		// so speak goes on even if the scene never became enabled; it never actually throws
		// RemoteException.
		long s = System.currentTimeMillis();
		while (!this.isSceneEnabled) {
			if (System.currentTimeMillis() - s >= SCENE_ENABLED_TIMEOUT) {
				break;
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				// 何もしない
			}
		}
	}
	
	/**
	 * シーンを利用可能にします。
	 * 
	 * @throws RemoteException
	 */
	public void enableScene() throws RemoteException {
		// The scene name is the app's package name, the same value registerSystemScenario writes
		// into the scene element of system.hvml, so this switches on that scenario's topics.
		this.enableScene(this.context.getPackageName());
	}
	
	/**
	 * 指定したシーンを利用可能にします。
	 * 
	 * @param scene シーン
	 * @throws RemoteException
	 */
	public void enableScene(String scene) throws RemoteException {
		// A "scene" variable with extra info "1" enables the scene; disableScene sends the same
		// variable with "0".
		VoiceUIVariable variable = new VoiceUIVariable("scene", VoiceUIVariable.VariableType.STRING);
		variable.setStringValue(scene);
		variable.setExtraInfo("1");
		this.updateAppInfo(variable);
		// Set only after updateAppInfo returns; if it throws, the flag keeps its old value.
		this.isSceneEnabled = true;
	}
	
	/**
	 * シーンを利用不可にします。
	 * 
	 * @throws RemoteException
	 */
	public void disableScene() throws RemoteException {
		this.disableScene(this.context.getPackageName());
	}
	
	/**
	 * 指定したシーンを利用不可にします。
	 * 
	 * @param scene シーン
	 * @throws RemoteException
	 */
	public void disableScene(String scene) throws RemoteException {
		// Counterpart of enableScene(String), sending "0" as the extra info.
		VoiceUIVariable variable = new VoiceUIVariable("scene", VoiceUIVariable.VariableType.STRING);
		variable.setStringValue(scene);
		variable.setExtraInfo("0");
		this.updateAppInfo(variable);
		// Cleared only after the service call succeeds, which makes checkSceneEnabled in later
		// speak calls wait up to 3000 ms.
		this.isSceneEnabled = false;
	}
	
	/**
	 * ロボホンにVoice UIの変数情報を渡します。
	 * 
	 * @param variables Voice UIの変数
	 * @return VoiceUIManager#updateAppInfoの結果
	 * @throws RemoteException
	 */
	protected int updateAppInfo(VoiceUIVariable... variables) throws RemoteException {
		// Copies the varargs into the List the service API takes, then waits for the service,
		// which can throw after 4000 ms, before fetching the manager.
		List<VoiceUIVariable> list = new ArrayList<VoiceUIVariable>();
		for (VoiceUIVariable variable : variables) {
			list.add(variable);
		}
		
		this.checkVoiceUIService();
		
		return this.getVoiceUIManager(this.context).updateAppInfo(list);
	}
	
	/**
	 * ロボホンにVoice UIの変数情報を渡し、アクコストを発行します。
	 * 
	 * @param variables Voice UIの変数
	 * @return VoiceUIManager#updateAppInfoAndSpeechの結果
	 * @throws RemoteException
	 */
	protected int updateAppInfoAndSpeech(VoiceUIVariable... variables) throws RemoteException {
		// Same as updateAppInfo but sends through updateAppInfoAndSpeech; speak uses this path to
		// fire its accost word.
		List<VoiceUIVariable> list = new ArrayList<VoiceUIVariable>();
		for (VoiceUIVariable variable : variables) {
			list.add(variable);
		}
		
		this.checkVoiceUIService();
		
		return this.getVoiceUIManager(this.context).updateAppInfoAndSpeech(list);
	}
	
	/**
	 * ロボホンの状態を取得します。
	 * 
	 * @return ロボホンの状態
	 */
	public State getState() {
		return this.state;
	}
	
	/**
	 * ロボホンがミュートされているか否かを返します。
	 * 
	 * @return ミュートされている場合にtrue
	 */
	public boolean isMuted() {
		// Muted means the ringer mode is not normal (silent or vibrate) and no wired headset is
		// plugged in; with a headset plugged in it is never reported muted.
		// onVoiceUIActionCancelled uses this to pick the cancel reason.
		AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
		return (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) && (!isWiredHeadsetOn);
	}
	
	/**
	 * 音声認識を開始します。
	 * 
	 * @throws RemoteException
	 * @see #enableListening(Locale)
	 */
	public void enableListening() throws RemoteException {
		// Turns the mic on without touching the recognition language, unlike the Locale overload.
		this.checkVoiceUIService();
		VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
		voiceUIManager.notifyEnableMic();
		Log.d(TAG, "#VoiceUIManager.notifyEnableMic();");
	}
	
	/**
	 * 指定されたロケールで音声認識を開始します。
	 * 
	 * @param locale ロケール
	 * @throws RemoteException
	 * @see #enableListening()
	 */
	public void enableListening(Locale locale) throws RemoteException {
		this.checkVoiceUIService();
		// A null or unsupported locale falls back to the system language inside setAsrLanguage
		// before the mic is turned on.
		this.setAsrLanguage(locale);
		VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
		voiceUIManager.notifyEnableMic();
		Log.d(TAG, "#VoiceUIManager.notifyEnableMic();");
	}
	
	/**
	 * 音声認識を終了します。
	 * 
	 * @throws RemoteException
	 */
	public void disableListening() throws RemoteException {
		this.checkVoiceUIService();
		VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
		voiceUIManager.notifyDisableMic();
		Log.d(TAG, "#VoiceUIManager.notifyDisableMic();");
	}
	
	/**
	 * システムの言語を取得します。（ロボホンの言語ではありません）<br/>
	 * 日本語、英語、中国語、韓国語以外の場合は日本語を返します。
	 * 
	 * @return システムの言語
	 */
	public Locale getSystemLanguage() {
		// Reduces the system locale to one of four languages, e.g. Locale.FRENCH gives "fr",
		// matches no branch and returns Japanese.
		if (this.systemLocale != null) {
			String systemLanguage = this.systemLocale.getLanguage();
			
			if (systemLanguage != null) {
				systemLanguage = systemLanguage.toLowerCase();
				if (systemLanguage.startsWith("ja")) {
					return Locale.JAPANESE;
				} else if (systemLanguage.startsWith("en")) {
					return Locale.ENGLISH;
				} else if (systemLanguage.startsWith("zh")) {
					return Locale.CHINESE;
				} else if (systemLanguage.startsWith("ko")) {
					return Locale.KOREAN;
				}
			}
		}
		return Locale.JAPANESE;
	}
	
	/**
	 * 発声する言語を設定します。<br/>
	 * 対応していない言語の場合はシステムの言語を使用します。
	 * 
	 * @param locale ロケール
	 * @throws RemoteException
	 * @throws TimeoutException タイムアウトの場合
	 * @throws InterruptedException 割り込みの場合
	 */
	public void setTtsLanguage(Locale locale) throws RemoteException, TimeoutException, InterruptedException {
		this.checkVoiceUIService();
		VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);

		String language = null;
		// Language choice: null uses the system language, and a language outside ja, en, zh and
		// ko, e.g. "fr", is replaced by the system language.
		if (locale == null) {
			language = this.systemLocale.getLanguage();
		} else {
			language = locale.getLanguage();
			if (language == null || (!language.startsWith("ja") && !language.startsWith("en") && !language.startsWith("zh") && !language.startsWith("ko"))) {
				language = this.systemLocale.getLanguage();
			}
		}
		
		// Both fields are updated only after the service accepts the change; on timeout or
		// interrupt the exception propagates and they keep their old values. currentTtsLanguage is
		// what speak uses by default and what a service restart reapplies.
		if (language.equals("ja")) {
			this.setTtsLanguageInternal(voiceUIManager, "japanese", SET_TTS_LANGUAGE_TIMEOUT);
			this.lastTtsLanguage = "japanese";
			this.currentTtsLanguage = "japanese";
		} else if (language.equals("en")) {
			this.setTtsLanguageInternal(voiceUIManager, "english", SET_TTS_LANGUAGE_TIMEOUT);
			this.lastTtsLanguage = "english";
			this.currentTtsLanguage = "english";
		} else if (language.equals("zh")) {
			this.setTtsLanguageInternal(voiceUIManager, "chinese", SET_TTS_LANGUAGE_TIMEOUT);
			this.lastTtsLanguage = "chinese";
			this.currentTtsLanguage = "chinese";
		} else if (language.equals("ko")) {
			this.setTtsLanguageInternal(voiceUIManager, "korean", SET_TTS_LANGUAGE_TIMEOUT);
			this.lastTtsLanguage = "korean";
			this.currentTtsLanguage = "korean";
		}
	}
	
	/**
	 * Retries every 50 ms until setTtsLanguage returns 0, giving up with TimeoutException after
	 * timeout ms, where a non-positive timeout means 5000. Before each try, an utterance marked as
	 * speaking is stopped and its waiters woken, so changing language cuts off current speech.
	 * speak calls this while already holding speakLock; the nested synchronized block re-enters
	 * the same monitor.
	 */
	private void setTtsLanguageInternal(VoiceUIManager voiceUIManager, String language, long timeout) throws RemoteException, TimeoutException, InterruptedException {
		if (timeout <= 0) {
			timeout = SET_TTS_LANGUAGE_TIMEOUT;
		}
		long s = System.currentTimeMillis();
		while (true) {
			synchronized (this.speakLock) {
				if (this.isSpeaking) {
					this.isSpeaking = false;
					this.speakLock.notifyAll();
					VoiceUIManager.stopSpeech();
				}
			}
			
			// Success is a return of 0; e.g. failing twice and succeeding on the third try takes
			// about 100 ms of sleeping.
			if (voiceUIManager.setTtsLanguage(language) == 0) {
				break;
			}
			
			if (System.currentTimeMillis() - s >= timeout) {
				throw new TimeoutException("setTtsLanguage did not succeed.");
			}
			
			Thread.sleep(50L);
		}
	}
	
	/**
	 * 音声認識を行う言語を設定します。<br/>
	 * 対応していない言語の場合はシステムの言語を使用します。
	 * 
	 * @param locale ロケール
	 * @throws RemoteException
	 */
	public void setAsrLanguage(Locale locale) throws RemoteException {
		this.checkVoiceUIService();
		VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
		
		String language = null;
		if (locale == null) {
			language = this.systemLocale.getLanguage();
		} else {
			language = locale.getLanguage();
			if (language == null || (!language.startsWith("ja") && !language.startsWith("en") && !language.startsWith("zh") && !language.startsWith("ko"))) {
				language = this.systemLocale.getLanguage();
			}
		}
		
		// Stores the service's language name only after the call returns; currentAsrLanguage is
		// what a service restart reapplies.
		if (language.equals("ja")) {
			voiceUIManager.setAsrLanguage("japanese");
			this.currentAsrLanguage = "japanese";
		} else if (language.equals("en")) {
			voiceUIManager.setAsrLanguage("english");
			this.currentAsrLanguage = "english";
		} else if (language.equals("zh")) {
			voiceUIManager.setAsrLanguage("chinese");
			this.currentAsrLanguage = "chinese";
		} else if (language.equals("ko")) {
			voiceUIManager.setAsrLanguage("korean");
			this.currentAsrLanguage = "korean";
		}
	}
	
	/**
	 * Reverse of the names used by setTtsLanguage; any other string, or null, gives null.
	 */
	private Locale getLocale(String language) {
		if ("japanese".equals(language)) {
			return Locale.JAPANESE;
		}
		if ("english".equals(language)) {
			return Locale.ENGLISH;
		}
		if ("chinese".equals(language)) {
			return Locale.CHINESE;
		}
		if ("korean".equals(language)) {
			return Locale.KOREAN;
		}
		
		return null;
	}
	
	/**
	 * システムアクションを実行します。
	 * 
	 * @param timeout 発話終了を待機するタイムアウト。処理待機しない場合は負数
	 * @return 処理が実行された場合にtrue
	 * @throws RemoteException
	 */
	protected boolean resolveVariables(long timeout) throws RemoteException {
		// speakLock is held for the whole round, so no speak can start its utterance meanwhile. A
		// negative timeout returns false at once if speech is running; otherwise it waits once, up
		// to timeout ms, and returns false if speech is still marked running.
		synchronized (this.speakLock) {
			if (this.isSpeaking) {
				if (timeout < 0) {
					return false;
				}
				try {
					this.speakLock.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (this.isSpeaking) {
				return false;
			}
			
			// Fresh latches for each round: onVoiceUIEvent counts down resolverLatch when the
			// resolver function arrives, and the end, cancel and rejection handlers count down
			// resolverActionEndLatch, which speak awaits for up to 800 ms. Results are cleared so
			// values from an earlier round do not count.
			this.resolverActionEndLatch = new CountDownLatch(1);
			this.resolverLatch = new CountDownLatch(1);
			this.resolverResults.clear();
			this.pose = null;
			
			String packageName = this.context.getPackageName();
			// The accost word "<package>.resolver" matches the resolver accost in system.hvml,
			// whose topic sends the four resolver keys back through onVoiceUIEvent.
			String value = packageName + ".resolver";
			
			VoiceUIVariable variable = new VoiceUIVariable("accost", VoiceUIVariable.VariableType.STRING);
			variable.setStringValue(value);
			this.updateAppInfo(variable);
			
			try {
				// Waits at most 800 ms whatever timeout was passed; a timeout or interrupt simply
				// falls through, and with no results nothing is updated, yet the method still
				// returns true.
				this.resolverLatch.await(RESOLVER_DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Only a round that returned at least one value updates the fields; missing names
			// become "" rather than null so the getters stop refetching.
			if (this.resolverResults.size() > 0) {
				String s = this.resolverResults.get("resolver:contacts:robot_name");
				if (s != null) {
					this.name = s;
				} else {
					this.name = "";
				}
				s = this.resolverResults.get("resolver:contacts:user:name_for_speech");
				if (s != null) {
					this.userNameForSpeech = s;
					
					// The plain name is the speech name with entities decoded and then any tags
					// removed. For example, "Ken &amp; Mia" becomes "Ken & Mia", and
					// "&lt;b&gt;Ken&lt;/b&gt;" becomes "<b>Ken</b>" and then "Ken". "&amp;" is
					// decoded last, so "&amp;lt;" becomes the text "&lt;" and is decoded only once.
					this.userName = s.replaceAll("&lt;", "<")
						.replaceAll("&gt;", ">")
						.replaceAll("&quot;", "\"")
						.replaceAll("&ldquo;", "\"")
						.replaceAll("&rdquo;", "\"")
						.replaceAll("&lsquo;", "'")
						.replaceAll("&rsquo;", "'")
						.replaceAll("&amp;", "&")
						.replaceAll("<.+?>", "");
				} else {
					this.userNameForSpeech = "";
					this.userName = "";
				}
				s = this.resolverResults.get("resolver:contacts:user:birthday");
				if (s != null) {
					try {
						// Expects year/month/day separated by slashes, with or without leading
						// zeros, parsed in the default time zone; a parse failure is printed and
						// the previous birthday kept.
						this.userBirthday = new SimpleDateFormat("y/M/d").parse(s);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				s = this.resolverResults.get("resolver:pose");
				if (s != null) {
					// The pose string is converted through Pose.lookup; without a pose value, pose
					// stays null after the reset above.
					this.pose = Pose.lookup(s);
				}
			}
			return true;
		}
	}
	
	/**
	 * テキストの音声出力を行います。<br/>
	 * '{@link RobohonCallback#onVoiceUIServiceStarted()}'の後で利用可能となります。
	 * 
	 * @param text 発音するテキスト
	 * @throws RemoteException
	 */
	public void speak(String text) throws RemoteException {
		// Every speak overload ends up in the five-argument version taking a behavior id string;
		// the (String) cast is needed because a bare null would match both that overload and the
		// Behavior one, which does not compile.
		this.speak(null, text, false, null, (String)null);
	}
	
	/**
	 * テキストの音声出力を行います。<br/>
	 * '{@link RobohonCallback#onVoiceUIServiceStarted()}'の後で利用可能となります。
	 * 
	 * @param locale ロケール
	 * @param text 発音するテキスト
	 * @throws RemoteException
	 */
	public void speak(Locale locale, String text) throws RemoteException {
		this.speak(locale, text, false, null, (String)null);
	}
	
	/**
	 * テキストを音声出力します。
	 * 
	 * @param text 発音するテキスト
	 * @param force 発話中の場合は中断して出力するか否か
	 * @throws RemoteException
	 */
	public void speak(String text, boolean force) throws RemoteException {
		this.speak(null, text, force, null, (String) null);
	}
	
	/**
	 * テキストを音声出力します。
	 * 
	 * @param locale ロケール
	 * @param text 発音するテキスト
	 * @param force 発話中の場合は中断して出力するか否か
	 * @throws RemoteException
	 */
	public void speak(Locale locale, String text, boolean force) throws RemoteException {
		this.speak(locale, text, force, null, (String) null);
	}
	
	/**
	 * Behaviorを実行します。
	 * 
	 * @param behavior Behavior
	 * @throws RemoteException
	 */
	public void speak(Behavior behavior) throws RemoteException {
		// With no text or emotion, the Behavior overload fills both from the behavior's preferred
		// values.
		this.speak(null, null, false, null, behavior);
	}
	
	/**
	 * Behaviorを実行します。
	 * 
	 * @param behavior Behavior
	 * @param force 発話中の場合は中断して出力するか否か
	 * @throws RemoteException
	 */
	public void speak(Behavior behavior, boolean force) throws RemoteException {
		this.speak(null, null, force, null, behavior);
	}
	
	/**
	 * テキスト、および感情タイプの音声出力を行います。
	 * 
	 * @param text 発言内容
	 * @param emotion 感情
	 * @param preferredBehavior Behavior
	 * @throws RemoteException
	 */
	public void speak(String text, Emotion emotion, Behavior preferredBehavior) throws RemoteException {
		this.speak(null, text, false, emotion, preferredBehavior);
	}
	
	/**
	 * テキスト、および感情タイプの音声出力を行います。
	 * 
	 * @param locale ロケール
	 * @param text 発言内容
	 * @param emotion 感情
	 * @param preferredBehavior Behavior
	 * @throws RemoteException
	 */
	public void speak(Locale locale, String text, Emotion emotion, Behavior preferredBehavior) throws RemoteException {
		this.speak(locale, text, false, emotion, preferredBehavior);
	}
	
	/**
	 * テキスト、および感情タイプの音声出力を行います。
	 * 
	 * @param text 発言内容
	 * @param force 発話中の場合は中断して出力するか否か
	 * @param emotion 感情
	 * @param preferredBehavior Behavior
	 * @throws RemoteException
	 */
	public void speak(String text, boolean force, Emotion emotion, Behavior preferredBehavior) throws RemoteException {
		this.speak(null, text, force, emotion, preferredBehavior);
	}
	
	/**
	 * テキスト、および感情タイプの音声出力を行います。<br/>
	 * テキストや感情が未指定の場合はBehaviorの推奨値を使用します。
	 * 
	 * @param locale ロケール
	 * @param text 発言内容
	 * @param force 発話中の場合は中断して出力するか否か
	 * @param emotion 感情
	 * @param preferredBehavior Behavior
	 * @throws RemoteException
	 */
	public void speak(Locale locale, String text, boolean force, Emotion emotion, Behavior preferredBehavior) throws RemoteException {
		// Null or blank text, e.g. "  ", is replaced by the behavior's preferred speech when it
		// has one; otherwise the blank text is passed on as is. Emotion is filled the same way
		// only when null.
		if ((text == null || text.trim().length() == 0) && (preferredBehavior != null) && (preferredBehavior.getPreferredSpeech() != null)) {
			text = preferredBehavior.getPreferredSpeech();
		}
		if (emotion == null && (preferredBehavior != null) && (preferredBehavior.getPreferredEmotion() != null)) {
			emotion = preferredBehavior.getPreferredEmotion();
		}
		// The Behavior is turned into its id string with getValue; a null behavior later becomes
		// DEFAULT_BEHAVIOR's id.
		if (preferredBehavior != null) {
			this.speak(locale, text, force, emotion, preferredBehavior.getValue());
		} else {
			this.speak(locale, text, force, emotion, (String)null);
		}
	}
	
	/**
	 * テキスト、および感情タイプの音声出力を行います。
	 * 
	 * @param text 発言内容
	 * @param force 発話中の場合は中断して出力するか否か
	 * @param emotion 感情
	 * @param preferredBehavior BehaviorのID
	 * @throws RemoteException
	 */
	public void speak(String text, boolean force, Emotion emotion, String preferredBehavior) throws RemoteException {
		this.speak(null, text, force, emotion, preferredBehavior);
	}

	/**
	 * テキスト、および感情タイプの音声出力を行います。<br/>
	 * 発話中の場合は、forceがtrueなら中断し、falseなら終了を待ってから出力します。<br/>
	 * 待機中にセッションIDが変わった場合は出力しません。
	 * 
	 * @param locale ロケール
	 * @param text 発言内容
	 * @param force 発話中の場合は中断して出力するか否か
	 * @param emotion 感情
	 * @param preferredBehavior BehaviorのID
	 * @throws RemoteException
	 */
	public void speak(Locale locale, String text, boolean force, Emotion emotion, String preferredBehavior)
			throws RemoteException {
		Log.d(TAG, "speak: isSpeaking=" + this.isSpeaking + ", isPreparing=" + this.isPreparing
				+ ", text=" + text + ", force=" + force + ", emotion=" + emotion + ", behavior=" + preferredBehavior
				+ ", threadId=" + Thread.currentThread().getId());

		// The session id is captured before any waiting and compared after each wait, so a
		// setSessionId during the wait drops this utterance silently.
		final String sessionId = this.getSessionId();
		// The service check may throw after 4000 ms; the scene check waits up to 3000 ms and then
		// goes on regardless.
		this.checkVoiceUIService();
		this.checkSceneEnabled();
		// After a resolver round, waits up to 800 ms for its action to end, be cancelled or be
		// rejected, so the speak accost is not sent while it runs; once counted down, the latch
		// lets later calls through at once.
		if (this.resolverActionEndLatch != null) {
			try {
				this.resolverActionEndLatch.await(RESOLVER_DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// isPreparing is set just before an accost is sent and cleared once the service has read
		// the variables, so waiting here keeps this call from overwriting mCallbackResolver
		// entries the previous utterance has not read yet. The 10 ms timed wait rechecks the flag
		// even without a notify; an interrupt returns without speaking.
		synchronized (this.prepareLock) {
			Log.d(TAG, "#speak: prepareLock [S]");
			while (this.isPreparing) {
				try {
					this.prepareLock.wait(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			Log.d(TAG, "#speak: prepareLock [E]");
		}

		// The first session check, after the prepare wait.
		if (!sessionId.equals(this.getSessionId())) {
			return;
		}

		synchronized (this.speakLock) {
			// With force, the running utterance is marked finished and stopped, so the wait loop
			// below exits at once; without force, the loop waits for an end, cancel or reject
			// callback to clear the flag.
			if (this.isSpeaking && force) {
				this.isSpeaking = false;
				this.speakLock.notifyAll();
				VoiceUIManager.stopSpeech();
			}


			Log.d(TAG, "#speak: speakLock [S]");
			// wait releases speakLock, which the callbacks need in order to clear isSpeaking; 10
			// ms timeouts make it recheck even if a notify is missed.
			while (this.isSpeaking) {
				try {
					this.speakLock.wait(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			Log.d(TAG, "#speak: speakLock [E]");

			// The second session check, after the speaking wait.
			if (!sessionId.equals(this.getSessionId())) {
				return;
			}

			// 何も指定されていない場合は発話終了待ちのみ
			if (text == null && ! force && emotion == null && preferredBehavior == null) {
				return;
			}

			String packageName = this.context.getPackageName();
			
			// A null or blank behavior id, e.g. " ", becomes DEFAULT_BEHAVIOR's id.
			if ((preferredBehavior == null) || (preferredBehavior.trim().length() == 0)) {
				preferredBehavior = Robohon.DEFAULT_BEHAVIOR.getValue();
			}

			// These keys match the placeholders of the speak topic in system.hvml, e.g. for
			// package "com.example.app" the key "com.example.app:speech"; onVoiceUIResolveVariable
			// hands them to the service by name. Each utterance overwrites the previous entries,
			// and a null emotion uses DEFAULT_EMOTION's type and level. lastSpeakSessionId is what
			// onVoiceUIRejection checks.
			this.lastSpeakSessionId = this.getSessionId();
			this.mCallbackResolver.put(packageName + ":session_id", this.lastSpeakSessionId);
			this.mCallbackResolver.put(packageName + ":speech", text);
			this.mCallbackResolver.put(packageName + ":emotion_type",
					(emotion != null ? emotion.getType() : Robohon.DEFAULT_EMOTION.getType()));
			this.mCallbackResolver.put(packageName + ":emotion_level",
					(emotion != null ? emotion.getLevel() : Robohon.DEFAULT_EMOTION.getLevel()));
			this.mCallbackResolver.put(packageName + ":behavior", preferredBehavior);

			VoiceUIVariable variable = new VoiceUIVariable("accost", VoiceUIVariable.VariableType.STRING);
			String value = packageName + ".speak";
			variable.setStringValue(value);
			
			// A null locale defaults to the current speech language; if that is still null, the
			// check below falls back to the system language.
			if (locale == null) {
				if ("japanese".equals(this.currentTtsLanguage)) {
					locale = Locale.JAPANESE;
				} else if ("english".equals(this.currentTtsLanguage)) {
					locale = Locale.ENGLISH;
				} else if ("chinese".equals(this.currentTtsLanguage)) {
					locale = Locale.CHINESE;
				} else if ("korean".equals(this.currentTtsLanguage)) {
					locale = Locale.KOREAN;
				}
			}
			
			String language = null;
			if (locale != null) {
				language = locale.getLanguage();
			}
			// A null or unsupported language, e.g. "fr", is replaced by the system language.
			if (language == null || (!language.startsWith("ja") && !language.startsWith("en") && !language.startsWith("zh") && !language.startsWith("ko"))) {
				language = this.systemLocale.getLanguage();
			}
			
			// Sets the service's speech language for this utterance without changing
			// currentTtsLanguage, so a one-off locale does not become the default. On timeout or
			// interrupt the error is printed and the utterance is still sent in whatever language
			// is active.
			try {
				if (language.equals("ja")) {
					VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
					this.setTtsLanguageInternal(voiceUIManager, "japanese", SET_TTS_LANGUAGE_TIMEOUT);
					this.lastTtsLanguage = "japanese";
				} else if (language.equals("en")) {
					VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
					this.setTtsLanguageInternal(voiceUIManager, "english", SET_TTS_LANGUAGE_TIMEOUT);
					this.lastTtsLanguage = "english";
				} else if (language.equals("zh")) {
					VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
					this.setTtsLanguageInternal(voiceUIManager, "chinese", SET_TTS_LANGUAGE_TIMEOUT);
					this.lastTtsLanguage = "chinese";
				} else if (language.equals("ko")) {
					VoiceUIManager voiceUIManager = this.getVoiceUIManager(this.context);
					this.setTtsLanguageInternal(voiceUIManager, "korean", SET_TTS_LANGUAGE_TIMEOUT);
				}
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Both flags are set before the accost is sent; if isPreparing were set after, a
			// resolve callback arriving first would clear it and then be overwritten, leaving the
			// next speak waiting on a flag nothing clears.
			synchronized (this.prepareLock) {
				this.isPreparing = true;
				this.prepareLock.notifyAll();
			}
			this.isSpeaking = true;
			this.speakLock.notifyAll();
			// Fires "<package>.speak", which triggers the speak topic; its speak-done control
			// later reaches onVoiceUIActionEnd or onVoiceUIActionCancelled carrying the session
			// id.
			this.updateAppInfoAndSpeech(variable);
		}
	}
	
	/**
	 * 音声出力終了を待ちます。
	 * 
	 * @throws RemoteException
	 */
	public void waitForSpeechToFinish() throws RemoteException {
		// All nulls and false, so speak only performs its waits and returns before sending
		// anything.
		this.speak(null, false, null, (String)null);
	}
	
	/**
	 * 音声合成を中止します。
	 * 
	 * @throws RemoteException
	 */
	public void stopSpeech() throws RemoteException {
		Log.d(TAG, "stopSpeech");
		// Clears both flags and wakes waiters before asking the service to stop. The session id is
		// unchanged, so speak calls already queued for this session go on to send their utterances
		// afterwards.
		this.checkVoiceUIService();

		Log.d(TAG, "#stopSpeech: synchronized(prepareLock) [S]");
		synchronized (this.prepareLock) {
			Log.d(TAG, "#stopSpeech: synchronized(prepareLock) [E]");
			this.isPreparing = false;
			this.prepareLock.notifyAll();
		}

		Log.d(TAG, "#stopSpeech: synchronized(speakLock) [S]");
		synchronized (this.speakLock) {
			Log.d(TAG, "#stopSpeech: synchronized(speakLock) [S]");
			this.isSpeaking = false;
			this.speakLock.notifyAll();
		}

		// The stop call is static, so no manager handle is needed.
		VoiceUIManager.stopSpeech();
	}

	/**
	 * サーボのポジションを取得します。
	 *
	 * @param servoid サーボID
	 * @return サーボポジション
	 * @throws RemoteException
	 */
	public int getServoPosition(int servoid) throws RemoteException {
		// The service fills in the array it is given; a one-element array carries the requested
		// servo id in and its position out of element 0.
		RobotServoManager servoManager = this.getServoManager(this.context);
		ServoPosition info = new ServoPosition();
		info.servo_id = servoid;
		ServoPosition[] infoArray = {info};
		servoManager.getServoPosition(infoArray);
		return infoArray[0].pos;
	}
	
	/**
	 * サーボのポジションを設定します。
	 *
	 * @param servoid サーボID
	 * @param pos サーボポジション
	 * @param time 所要時間(ms)
	 * @return RobotServoManager#setServoPositionの結果
	 * @throws RemoteException
	 */
	public int setServoPosition(int servoid,int pos,int time) throws RemoteException {
		// Builds a new manager for each move and brackets the single move with startServoControl
		// and stopServoControl; the result of setServoPosition is returned unchanged.
		RobotServoManager servoManager = RobotServoManager.createInstance(this.context);
		ServoPosition info = new ServoPosition();
		info.servo_id = servoid;
		info.pos = pos;
		ServoPosition[] infoArray = {info};
		servoManager.startServoControl();
		int res = servoManager.setServoPosition(infoArray, time);
		servoManager.stopServoControl();
		return res;
	}
	
	/**
	 * アセットのHVMLをコピーしてロードします。
	 * 
	 * @param context コンテキスト
	 * @throws IOException
	 * @throws RemoteException
	 */
	protected static void registerUserScenario(Context context) throws IOException, RemoteException {
		Log.d(TAG, "registerUserScenario: context=" + context);

		byte[] buf = new byte[8192];
		int n = 0;

		// Files live in <filesDir>/hvml. setWritable(false, false) clears write access for
		// everyone and setWritable(true, true) grants it back to the owner only, so the directory
		// ends up readable and traversable by all and writable only by the owner.
		File dst = new File(context.getFilesDir(), HVML_DIR);
		if (! dst.exists()) {
			dst.mkdirs();
		}
		dst.setReadable(true, false);
		dst.setWritable(false, false);
		dst.setWritable(true, true);
		dst.setExecutable(true, false);
		
		// Only assets under "hvml" whose names end in ".hvml", in any case, are copied,
		// overwriting files of the same name.
		for (String filename : context.getAssets().list(HVML_DIR)) {
			if (filename.toLowerCase().endsWith(".hvml")) {
				File file = new File(dst, filename);

				OutputStream out = new FileOutputStream(file);
				InputStream in = context.getAssets().open(HVML_DIR + "/" + filename);

				// read returns -1 at end of stream; zero-length reads write nothing.
				while ((n = in.read(buf)) >= 0) {
					if (n > 0) {
						out.write(buf, 0, n);
					}
				}
				in.close();
				out.close();
				
				// Copied files get the same permissions as the directory: readable by all,
				// writable by the owner only.
				file.setReadable(true, false);
				file.setWritable(false, false);
				file.setWritable(true, true);
				file.setExecutable(true, false);
			}
		}

		// Registers every .hvml file in the directory, including system.hvml written earlier and
		// files left from earlier copies. Names ending "_home.hvml", e.g. "Menu_HOME.hvml" after
		// lowercasing, go in as home scenarios; each is unregistered first so registering again
		// replaces the earlier entry.
		VoiceUIManager voiceUIManager = VoiceUIManager.getService(context);
		for (File file : dst.listFiles()) {
			String s = file.getName().toLowerCase();
			if (s.endsWith("_home.hvml")) {
				voiceUIManager.unregisterHomeScenario(file.getAbsolutePath());
				voiceUIManager.registerHomeScenario(file.getAbsolutePath());
			} else if (s.endsWith(".hvml")) {
				voiceUIManager.unregisterScenario(file.getAbsolutePath());
				voiceUIManager.registerScenario(file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * HVMLを生成してロードします。
	 * 
	 * @param context コンテキスト
	 * @throws IOException
	 * @throws RemoteException
	 */
	protected static void registerSystemScenario(Context context) throws IOException, RemoteException {
		Log.d(TAG, "registerSystemScenario: context=" + context);

		// Scenario template: the resolver, speak and listen topics send values back through
		// control elements, and each env-event topic sends its own name as env_event. Placeholders
		// such as ${${package.name}:speech} become ${<package>:speech} after substitution, and the
		// service resolves those through onVoiceUIResolveVariable using the keys speak stored.
		String hvml = "<?xml version=\"1.0\" ?>\n<hvml version=\"2.0\">\n    <head>\n        <producer>${package.name}</producer>\n        <description>RoBoHoN Local API HVML</description>\n        <scene value=\"${package.name}\"/>\n        <version value=\"1.8\"/>\n        <accost    priority=\"61\" topic_id=\"resolver\" word=\"${package.name}.resolver\"/>\n        <accost    priority=\"61\" topic_id=\"speak\"  word=\"${package.name}.speak\"/>\n        <situation priority=\"62\" topic_id=\"listen\" trigger=\"user-word\">true</situation>\n        <situation priority=\"63\" topic_id=\"put_down_standup\" value=\"put_down_standup\" trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"charge_start\"     value=\"charge_start\"     trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"charge_stop\"      value=\"charge_stop\"      trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"low_batt\"         value=\"low_batt\"         trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"stop_alarm\"       value=\"stop_alarm\"       trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"earphone_connect\" value=\"earphone_connect\" trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"location\"         value=\"location\"         trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"put_down_back\"    value=\"put_down_back\"    trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"shake\"            value=\"shake\"            trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"upside_down\"      value=\"upside_down\"      trigger=\"env-event\">true</situation>\n        <situation priority=\"63\" topic_id=\"servo_moved\"      value=\"servo_moved\"      trigger=\"env-event\">true</situation>\n    </head>\n    <body>\n        \n        <topic id=\"resolver\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"resolver\">\n                    <data key=\"resolver:contacts:robot_name\" value=\"${resolver:contacts:robot_name}\"/>\n                    <data key=\"resolver:contacts:user:birthday\" value=\"${resolver:contacts:user:birthday}\"/>\n                    <data key=\"resolver:contacts:user:name_for_speech\" value=\"${resolver:contacts:user:name_for_speech}\"/>\n                    <data key=\"resolver:pose\" value=\"${resolver:pose}\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"speak\" listen=\"false\">\n            <action index=\"1\">\n                <extra value=\"robohon_force_action\"/>\n                <speech><emotion type=\"${${package.name}:emotion_type}\" level=\"${${package.name}:emotion_level}\">${${package.name}:speech}</emotion></speech>\n                <behavior id=\"${${package.name}:behavior}\" type=\"normal\"/>\n                <control target=\"${package.name}\" function=\"speak-done\">\n\t\t\t\t\t\t<data key=\"session_id\" value=\"${${package.name}:session_id}\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"listen\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"listen\">\n                    <data key=\"lvcsr_basic\" value=\"${Lvcsr:Basic}\"/>\n                    <data key=\"lvcsr_kana\" value=\"${Lvcsr:Kana}\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"put_down_standup\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"put_down_standup\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"charge_start\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"charge_start\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"charge_stop\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"charge_stop\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"low_batt\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"low_batt\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"stop_alarm\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"stop_alarm\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"earphone_connect\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"earphone_connect\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"location\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"location\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"put_down_back\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"put_down_back\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"shake\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"shake\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"upside_down\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"upside_down\"/>\n                </control>\n            </action>\n        </topic>\n        \n        <topic id=\"servo_moved\" listen=\"false\">\n            <action index=\"1\">\n                <control target=\"${package.name}\" function=\"env-event\">\n                    <data key=\"env_event\" value=\"servo_moved\"/>\n                </control>\n            </action>\n        </topic>\n        \n    </body>\n</hvml>\n";
		// String.replace is literal and replaces every occurrence, including those nested inside
		// the speak topic's placeholders.
		hvml = hvml.replace("${package.name}", context.getPackageName());
		// Prints the whole generated document to standard output on each start.
		System.out.println(hvml);

		File dst = new File(context.getFilesDir(), HVML_DIR);
		if (! dst.exists()) {
			dst.mkdirs();
		}
		dst.setReadable(true, false);
		dst.setWritable(false, false);
		dst.setWritable(true, true);
		dst.setExecutable(true, false);

		// Always "system.hvml", overwritten on each start; registerUserScenario's directory scan
		// registers it again.
		File file = new File(dst, "system.hvml");
		FileWriter w = new FileWriter(file);
		w.write(hvml);
		w.close();

		file.setReadable(true, false);
		file.setWritable(false, false);
		file.setWritable(true, true);
		file.setExecutable(true, false);

		VoiceUIManager voiceUIManager = VoiceUIManager.getService(context);
		voiceUIManager.unregisterScenario(file.getAbsolutePath());
		voiceUIManager.registerScenario(file.getAbsolutePath());
	}
	
	/**
	 * VoiceUIイベントを処理します。<br/>
	 * 処理中に以下のイベント通知を送信します。<br/>
	 * {@link EnvironmentEventCallback#onChargeStart()},<br/>
	 * {@link EnvironmentEventCallback#onChargeStop()},<br/>
	 * {@link EnvironmentEventCallback#onEarphoneConnect()},<br/>
	 * {@link EnvironmentEventCallback#onLocation()},<br/>
	 * {@link EnvironmentEventCallback#onLowBatt()},<br/>
	 * {@link EnvironmentEventCallback#onPutDownBack()},<br/>
	 * {@link EnvironmentEventCallback#onPutDownStandup()},<br/>
	 * {@link EnvironmentEventCallback#onServoMoved()},<br/>
	 * {@link EnvironmentEventCallback#onShake()},<br/>
	 * {@link EnvironmentEventCallback#onStopAlarm()},<br/>
	 * {@link EnvironmentEventCallback#onUpsideDown()}
	 * 
	 * @param list VoiceUIの変数のリスト
	 */
	public void onVoiceUIEvent(List<VoiceUIVariable> list) {
		Log.d(TAG, "#onVoiceUIEvent: list=" + list);
		// Recognition is reset at the start of every event, so a listen result survives only until
		// the next event.
		this.voiceRecognition = null;
		String target = null;
		String function = null;
		String lvcsr_basic = null;
		String lvcsr_kana = null;
		String env_event = null;
		if (list != null) {
			for (VoiceUIVariable v : list) {
				Log.d(TAG, "onVoiceUIEvent: getName()=" + v.getName() + ", getStringValue()=" + v.getStringValue());
				String name = v.getName();
				if (name == null) {
					continue;
				}
				if (name.equals("target")) {
					target = v.getStringValue();
				} else if (name.equals("function")) {
					function = v.getStringValue();
				} else if (name.equals("lvcsr_basic")) {
					lvcsr_basic = v.getStringValue();
					// Any value starting with the RECOGNIZE_ERROR text becomes null; the retry and
					// network constants begin with that same text, so they are caught too.
					if (lvcsr_basic.startsWith(Robohon.RECOGNIZE_ERROR)) {
						lvcsr_basic = null;
					}
				} else if (name.equals("lvcsr_kana")) {
					lvcsr_kana = v.getStringValue();
					if (lvcsr_kana.startsWith(Robohon.RECOGNIZE_ERROR)) {
						lvcsr_kana = null;
					}
				} else if (name.equals("env_event")) {
					env_event = v.getStringValue();
				} else if (name.equals("resolver:contacts:robot_name")) {
					// Resolver values are stored whatever the function is, and resolveVariables
					// reads them after its latch is released.
					this.resolverResults.put("resolver:contacts:robot_name", v.getStringValue());
				} else if (name.equals("resolver:contacts:user:birthday")) {
					this.resolverResults.put("resolver:contacts:user:birthday", v.getStringValue());
				} else if (name.equals("resolver:contacts:user:name_for_speech")) {
					this.resolverResults.put("resolver:contacts:user:name_for_speech", v.getStringValue());
				} else if (name.equals("resolver:pose")) {
					this.resolverResults.put("resolver:pose", v.getStringValue());
				}
			}
		}
		// Without a function nothing is dispatched, though resolver values above are still kept.
		if (function == null) {
			return;
		}

		if (function.equals("listen")) {
			// The result is held until onVoiceUIActionEnd for "listen" passes it to onRecognize.
			this.voiceRecognition = new VoiceRecognition(lvcsr_basic, lvcsr_kana);
		} else if (function.equals("env-event") && (env_event != null) && (this.envEventCallback != null)) {
			Log.d(TAG, "##env-event: " + env_event);
			if (env_event.equals("put_down_standup")) {
				this.envEventCallback.onPutDownStandup();
			} else if (env_event.equals("charge_start")) {
				this.envEventCallback.onChargeStart();
			} else if (env_event.equals("charge_stop")) {
				this.envEventCallback.onChargeStop();
			} else if (env_event.equals("low_batt")) {
				this.envEventCallback.onLowBatt();
			} else if (env_event.equals("stop_alarm")) {
				this.envEventCallback.onStopAlarm();
			} else if (env_event.equals("earphone_connect")) {
				this.envEventCallback.onEarphoneConnect();
			} else if (env_event.equals("location")) {
				this.envEventCallback.onLocation();
			} else if (env_event.equals("put_down_back")) {
				this.envEventCallback.onPutDownBack();
			} else if (env_event.equals("shake")) {
				this.envEventCallback.onShake();
			} else if (env_event.equals("upside_down")) {
				this.envEventCallback.onUpsideDown();
			} else if (env_event.equals("servo_moved")) {
				this.envEventCallback.onServoMoved();
			}
		} else if (function.equals("resolver") && (this.resolverLatch != null)) {
			// Releases resolveVariables from its 800 ms wait as soon as the resolver data has
			// arrived.
			this.resolverLatch.countDown();
		}
	}
	
	/**
	 * VoiceUIアクションキャンセルイベントを処理します。<br/>
	 * 処理中に以下のイベント通知を送信します。<br/>
	 * onCancel(Muted/Other)<br/>
	 * 
	 * @param list VoiceUIの変数のリスト
	 */
	public void onVoiceUIActionCancelled(List<VoiceUIVariable> list) {
		Log.d(TAG, "#onVoiceUIActionCancelled: list=" +  list + ", threadId=" + Thread.currentThread().getId());
		String sessionId = null;
		String function = null;
		// For session_id and function, the last matching entry in the list wins.
		for (VoiceUIVariable v : list) {
			Log.d(TAG, "onVoiceUIActionCancelled: " + v.getName() + "=" + v.getStringValue());
			if ((v == null) || (v.getName() == null)) {
				continue;
			}
			if (v.getName().equals("session_id")) {
				sessionId = v.getStringValue();
			}
			if (v.getName().equals("function")) {
				function = v.getStringValue();
			}
		}
		if (function == null) {
			return;
		}

		// Drops the pending result, so a cancelled listen never reaches onRecognize.
		if (function.equals("listen")) {
			this.voiceRecognition = null;
		}
		if (function.equals("speak-done")) {
			// A cancelled utterance clears both flags for waiting speak calls in any session, but
			// the app is told only when the returned session_id, the one speak stored, equals the
			// current id; the reason is Muted or Other according to isMuted.
			Log.d(TAG, "#onVoiceUIActionCancelled: synchronized(prepareLock) [S]");
			synchronized (this.prepareLock) {
				Log.d(TAG, "#onVoiceUIActionCancelled: synchronized(prepareLock) [E]");
				this.isPreparing = false;
				this.prepareLock.notifyAll();
			}

			Log.d(TAG, "#onVoiceUIActionCancelled: synchronized(speakLock) [S]");
			synchronized (this.speakLock) {
				Log.d(TAG, "#onVoiceUIActionCancelled: synchronized(speakLock) [E]");
				this.isSpeaking = false;
				this.speakLock.notifyAll();
			}
			
			if ((sessionId == null) || !sessionId.equals(this.getSessionId())) {
				return;
			}
			
			if (this.callback != null) {
				try {
					CancelReason reason = this.isMuted() ? CancelReason.Muted : CancelReason.Other;
					this.callback.onCancel(reason);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A cancelled resolver action releases speak's wait on resolverActionEndLatch.
		if (function.equals("resolver") && (this.resolverActionEndLatch != null)) {
			this.resolverActionEndLatch.countDown();
		}
	}
	
	/**
	 * VoiceUIアクション終了イベントを処理します。<br/>
	 * 処理中に以下のイベント通知を送信します。<br/>
	 * {@link RobohonCallback#onRecognize(VoiceRecognition)}<br/>
	 * {@link RobohonCallback#onSpeakComplete()}<br/>
	 * 
	 * @param list VoiceUIの変数のリスト
	 */
	public void onVoiceUIActionEnd(List<VoiceUIVariable> list) {
		Log.d(TAG, "#onVoiceUIActionEnd: list=" + list + ", threadId=" + Thread.currentThread().getId());
		String sessionId = null;
		String function = null;
		for (VoiceUIVariable v : list) {
			Log.d(TAG, "onVoiceUIActionEnd: " + v.getName() + "=" + v.getStringValue());
			if ((v == null) || (v.getName() == null)) {
				continue;
			}
			if (v.getName().equals("session_id")) {
				sessionId = v.getStringValue();
			}
			if (v.getName().equals("function")) {
				function = v.getStringValue();
			}
		}
		if (function == null) {
			return;
		}

		// Delivers the result gathered by the preceding onVoiceUIEvent; exceptions from
		// onRecognize are not caught here.
		if (function.equals("listen")) {
			if ((this.voiceRecognition != null) && (this.callback != null)) {
				this.callback.onRecognize(this.voiceRecognition);
			}
			this.voiceRecognition = null;
		}

		// A finished utterance clears both flags whatever its session, then onSpeakComplete runs
		// only for the current session id.
		if (function.equals("speak-done")) {
			Log.d(TAG, "#onVoiceUIActionEnd: synchronized(prepareLock) [S]");
			synchronized (this.prepareLock) {
				Log.d(TAG, "#onVoiceUIActionEnd: synchronized(prepareLock) [E]");
				this.isPreparing = false;
				this.prepareLock.notifyAll();
			}
			
			Log.d(TAG, "#onVoiceUIActionEnd: synchronized(speakLock) [S]");
			synchronized (this.speakLock) {
				Log.d(TAG, "#onVoiceUIActionEnd: synchronized(speakLock) [E]");
				this.isSpeaking = false;
				this.speakLock.notifyAll();
			}
			
			if ((sessionId == null) || !sessionId.equals(this.getSessionId())) {
				return;
			}
			
			if (this.callback != null) {
				try {
					this.callback.onSpeakComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The end of the resolver action releases speak's wait on resolverActionEndLatch.
		if (function.equals("resolver")&& (this.resolverActionEndLatch != null)) {
			this.resolverActionEndLatch.countDown();
		}
	}
	
	/**
	 * VoiceUIスケジュールイベントを処理します。
	 * 
	 * @param schedule スケジュール番号
	 */
	public void onVoiceUISchedule(int schedule) {
		// Only logs; schedules trigger nothing else.
		Log.d(TAG, "#onVoiceUISchedule: schedule=" + schedule);
	}
	
	/**
	 * Voice UI変数解決イベントを処理します。<br/>
	 * 
	 * @param list VoiceUIの変数のリスト
	 */
	public void onVoiceUIResolveVariable(List<VoiceUIVariable> list) {
		Log.d(TAG, "#onVoiceUIResolveVariable: list=" + list);
		
		boolean isPrepareDone = false;
		for (VoiceUIVariable variable : list) {
			String key = variable.getName();
			// Names are the keys speak stored, e.g. "<package>:emotion_type"; names missing from
			// the map keep the service's own value.
			String value = this.mCallbackResolver.get(key);
			Log.d(TAG, "onVoiceUIResolveVariable: " + key + "=" + value);
			if (value != null) {
				variable.setStringValue(value);
			}
			if ((key != null) && key.endsWith(":speech")) {
				isPrepareDone = true;
			}
		}
		
		// Clearing isPreparing only after every value has been handed over lets the next speak
		// write its entries into mCallbackResolver without replacing values this utterance still
		// needed.
		synchronized (this.prepareLock) {
			this.isPreparing = false;
			this.prepareLock.notifyAll();
		}
	}
	
	/**
	 * VoiceUIリジェクトイベントを処理します。<br/>
	 * 処理中に以下のイベント通知を送信します。<br/>
	 * onReject<br/>
	 * 
	 * @param voiceUIVariable VoiceUIの変数
	 */
	public void onVoiceUIRejection(VoiceUIVariable voiceUIVariable) {
		Log.d(TAG, "#onVoiceUIRejection: voiceUIVariable=" + voiceUIVariable.getName() + ", " + voiceUIVariable.getStringValue());
		// A rejected resolver accost releases speak's resolverActionEndLatch wait at once;
		// rejections of words ending in neither ".resolver" nor ".speak" are ignored.
		if (voiceUIVariable.getStringValue().endsWith(".resolver")) {
			if (this.resolverActionEndLatch != null) {
				this.resolverActionEndLatch.countDown();
			}
			return;
		} else if (!voiceUIVariable.getStringValue().endsWith(".speak")) {
			return;
		}
		
		Log.d(TAG, "#onVoiceUIRejection: synchronized(prepareLock) [S]");
		// A rejected speak accost never reaches an end callback, so both flags are cleared here
		// for waiting speak calls.
		synchronized (this.prepareLock) {
			Log.d(TAG, "#onVoiceUIRejection: synchronized(prepareLock) [E]");
			this.isPreparing = false;
			this.prepareLock.notifyAll();
		}
		Log.d(TAG, "#onVoiceUIRejection: synchronized(speakLock) [S]");
		synchronized (this.speakLock) {
			Log.d(TAG, "#onVoiceUIRejection: synchronized(speakLock) [E]");
			this.isSpeaking = false;
			this.speakLock.notifyAll();
		}
		
		// Rejections carry no session id, so the id recorded by the last speak is compared
		// instead; onReject runs only when that utterance belongs to the current session.
		if ((this.lastSpeakSessionId == null) || !this.lastSpeakSessionId.equals(this.getSessionId())) {
			return;
		}

		if (this.callback != null) {
			try {
				this.callback.onReject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * ロボホンの状態の変化イベントを処理します。
	 * 
	 * @param state ロボホンの状態
	 */
	public void onVoiceUIStateChanged(int state) {
		// The int from the service is mapped through State.valueOf, and getState returns the
		// latest value.
		this.state = State.valueOf(state);
		Log.d(TAG, "#onVoiceUIStateChanged: state=" + this.state);
	}
	
}
