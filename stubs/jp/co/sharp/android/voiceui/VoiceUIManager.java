// Stand-in for the robot's voice UI service, which only the robot has. It runs the part of HVML
// that this library's scenarios use (head accost, scene and situation; body topic, action,
// speech, emotion, behavior, control, data) from the files that the app registers, on the
// caller's thread. Instead of a voice and a microphone it keeps what it says in spoken, and
// hear() and envEvent() stand for what the user says and what the robot senses.
package jp.co.sharp.android.voiceui;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VoiceUIManager {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

	private static VoiceUIManager service;

	/** The robot's own variables, such as resolver:contacts:robot_name or resolver:pose. */
	public final Map<String, String> variables = new HashMap<String, String>();

	/** What the robot said, each as "type-level behavior: text". */
	public final List<String> spoken = new ArrayList<String>();

	/** Registered scenario paths, registered home scenario paths and enabled scenes. */
	public final Set<String> scenarios = new LinkedHashSet<String>();
	public final Set<String> homeScenarios = new LinkedHashSet<String>();
	public final Set<String> scenes = new LinkedHashSet<String>();

	public String ttsLanguage;
	public String asrLanguage;

	private Context context;
	private boolean mic = true;
	private Set<VoiceUIListener> listeners = new CopyOnWriteArraySet<VoiceUIListener>();
	private Set<VoiceUIStateListener> stateListeners = new CopyOnWriteArraySet<VoiceUIStateListener>();

	private VoiceUIManager(Context context) {
		this.context = context;
	}

	/** One service for each application: a new application gets a fresh one. */
	public static synchronized VoiceUIManager getService(Context context) {
		Context application = context.getApplicationContext();
		if (service == null || service.context != application) {
			service = new VoiceUIManager(application);
		}
		return service;
	}

	/** Speech here ends before the call that started it returns, so there is nothing to stop. */
	public static void stopSpeech() {
	}

	public void registerVoiceUIListener(VoiceUIListener listener) {
		listeners.add(listener);
	}

	public void unregisterVoiceUIListener(VoiceUIListener listener) throws RemoteException {
		listeners.remove(listener);
	}

	public void registerVoiceUIStateListener(VoiceUIStateListener listener) {
		stateListeners.add(listener);
	}

	public void unregisterVoiceUIStateListener(VoiceUIStateListener listener) throws RemoteException {
		stateListeners.remove(listener);
	}

	public void registerScenario(String path) {
		scenarios.add(path);
	}

	public void unregisterScenario(String path) {
		scenarios.remove(path);
	}

	public void registerHomeScenario(String path) {
		homeScenarios.add(path);
	}

	public void unregisterHomeScenario(String path) {
		homeScenarios.remove(path);
	}

	public int setTtsLanguage(String language) {
		ttsLanguage = language;
		return 0;
	}

	public void setAsrLanguage(String language) {
		asrLanguage = language;
	}

	public void notifyEnableMic() {
		mic = true;
		for (VoiceUIStateListener listener : stateListeners) {
			listener.onVoiceUIStateChanged(2);
		}
	}

	public void notifyDisableMic() {
		mic = false;
		for (VoiceUIStateListener listener : stateListeners) {
			listener.onVoiceUIStateChanged(3);
		}
	}

	/**
	 * A "scene" variable enables (extra info "1") or disables its scene; an "accost" variable runs
	 * the topic of the accost with that word in an active scenario, and is rejected where there is
	 * none. Returns 0, or -1 after a rejection.
	 */
	public int updateAppInfo(List<VoiceUIVariable> list) {
		int result = 0;
		for (VoiceUIVariable variable : list) {
			if ("scene".equals(variable.getName())) {
				if ("1".equals(variable.getExtraInfo())) {
					scenes.add(variable.getStringValue());
				} else {
					scenes.remove(variable.getStringValue());
				}
			} else if ("accost".equals(variable.getName()) && !run("accost", "word", variable.getStringValue())) {
				for (VoiceUIListener listener : listeners) {
					listener.onVoiceUIRejection(variable);
				}
				result = -1;
			}
		}
		return result;
	}

	public int updateAppInfoAndSpeech(List<VoiceUIVariable> list) {
		return updateAppInfo(list);
	}

	/** The user says something: heard only while the mic is on. */
	public void hear(String basic, String kana) {
		if (mic) {
			variables.put("Lvcsr:Basic", basic);
			variables.put("Lvcsr:Kana", kana);
			run("situation", "trigger", "user-word");
		}
	}

	/** The robot senses an environment event, such as "shake". */
	public void envEvent(String value) {
		run("situation", "trigger", "env-event", "value", value);
	}

	/**
	 * Runs the topic of every head element with the given tag and attributes (name, value pairs)
	 * in the active scenarios: the home scenarios and those whose scene is enabled. Returns whether
	 * there was one.
	 */
	private boolean run(String tag, String... attributes) {
		boolean found = false;
		for (Document hvml : active()) {
			NodeList heads = hvml.getElementsByTagName(tag);
			for (int i = 0; i < heads.getLength(); i++) {
				Element head = (Element) heads.item(i);
				boolean matches = true;
				for (int a = 0; a < attributes.length; a += 2) {
					matches &= attributes[a + 1].equals(head.getAttribute(attributes[a]));
				}
				if (matches) {
					found = true;
					runTopic(hvml, head.getAttribute("topic_id"));
				}
			}
		}
		return found;
	}

	private List<Document> active() {
		List<Document> active = new ArrayList<Document>();
		for (String path : homeScenarios) {
			active.add(parse(path));
		}
		for (String path : scenarios) {
			Document hvml = parse(path);
			Element scene = first(hvml.getDocumentElement(), "scene");
			if (scene != null && scenes.contains(scene.getAttribute("value"))) {
				active.add(hvml);
			}
		}
		return active;
	}

	private static Document parse(String path) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read scenario " + path, e);
		}
	}

	private void runTopic(Document hvml, String id) {
		NodeList topics = hvml.getElementsByTagName("topic");
		for (int i = 0; i < topics.getLength(); i++) {
			Element topic = (Element) topics.item(i);
			if (id.equals(topic.getAttribute("id"))) {
				NodeList actions = topic.getElementsByTagName("action");
				for (int a = 0; a < actions.getLength(); a++) {
					runAction((Element) actions.item(a));
				}
			}
		}
	}

	/**
	 * Speaks the action's speech, unless the robot is muted, which cancels the action; then hands
	 * its control on as variables: target, function and one for each data key.
	 */
	private void runAction(Element action) {
		fill(action);
		List<VoiceUIVariable> control = new ArrayList<VoiceUIVariable>();
		Element element = first(action, "control");
		if (element != null) {
			control.add(variable("target", element.getAttribute("target")));
			control.add(variable("function", element.getAttribute("function")));
			NodeList data = element.getElementsByTagName("data");
			for (int i = 0; i < data.getLength(); i++) {
				Element d = (Element) data.item(i);
				control.add(variable(d.getAttribute("key"), d.getAttribute("value")));
			}
		}
		Element speech = first(action, "speech");
		if (speech != null) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && !audio.isWiredHeadsetOn()) {
				for (VoiceUIListener listener : listeners) {
					listener.onVoiceUIActionCancelled(control);
				}
				return;
			}
			spoken.add(attribute(speech, "emotion", "type") + "-" + attribute(speech, "emotion", "level") + " "
					+ attribute(action, "behavior", "id") + ": " + speech.getTextContent().trim());
		}
		if (element != null) {
			for (VoiceUIListener listener : listeners) {
				listener.onVoiceUIEvent(control);
			}
			for (VoiceUIListener listener : listeners) {
				listener.onVoiceUIActionEnd(control);
			}
		}
	}

	/**
	 * Fills every ${name} in the action's attributes and text from the robot's variables, else
	 * from what the listeners give for it, asked in one list, else with "".
	 */
	private void fill(Element action) {
		List<Node> nodes = new ArrayList<Node>();
		collect(action, nodes);
		final Map<String, VoiceUIVariable> asked = new LinkedHashMap<String, VoiceUIVariable>();
		for (Node node : nodes) {
			Matcher m = VARIABLE.matcher(node.getNodeValue());
			while (m.find()) {
				if (!variables.containsKey(m.group(1)) && !asked.containsKey(m.group(1))) {
					asked.put(m.group(1), variable(m.group(1), ""));
				}
			}
		}
		if (!asked.isEmpty()) {
			for (VoiceUIListener listener : listeners) {
				listener.onVoiceUIResolveVariable(new ArrayList<VoiceUIVariable>(asked.values()));
			}
		}
		for (Node node : nodes) {
			node.setNodeValue(VARIABLE.matcher(node.getNodeValue()).replaceAll(r -> {
				String value = variables.containsKey(r.group(1)) ? variables.get(r.group(1)) : asked.get(r.group(1)).getStringValue();
				return Matcher.quoteReplacement(value == null ? "" : value);
			}));
		}
	}

	/** Adds the attributes and text nodes below node. */
	private static void collect(Node node, List<Node> nodes) {
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			nodes.add(attributes.item(i));
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				nodes.add(child);
			} else {
				collect(child, nodes);
			}
		}
	}

	private static Element first(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static String attribute(Element parent, String tag, String name) {
		Element element = first(parent, tag);
		return element != null ? element.getAttribute(name) : "";
	}

	private static VoiceUIVariable variable(String name, String value) {
		VoiceUIVariable variable = new VoiceUIVariable(name, VoiceUIVariable.VariableType.STRING);
		variable.setStringValue(value);
		return variable;
	}
}
