/*
 * Broadcast receiver that reacts only to the voice UI's scenario request action. On that action it
 * registers system scenarios first and then user scenarios through Robohon.
 */
package sbs.util.robohon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

public class ScenarioRegistrator extends BroadcastReceiver {

	private static final String TAG = ScenarioRegistrator.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Putting the constant first means a null action is ignored like any other non-matching
		// action.
		if ("jp.co.sharp.android.voiceui.REQUEST_SCENARIO".equals(intent.getAction())) {
			try {
				ACTION_VOICEUI_REQUEST_SCENARIO(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void ACTION_VOICEUI_REQUEST_SCENARIO(Context context) throws IOException, RemoteException {
		Log.d(TAG, "#ACTION_VOICEUI_REQUEST_SCENARIO: context=" + context + ", threadId=" + Thread.currentThread().getId());

		Robohon.registerSystemScenario(context);
		Robohon.registerUserScenario(context);
	}
}
