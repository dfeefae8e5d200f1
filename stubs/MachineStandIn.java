/*
 * Stand-in for the machine that the game runs on, for the example only: no part of the plug-in.
 * It is the device's storage (a phone with a removable card) and the machine's running service,
 * which answers machine info requests, hears running-setting commands and reports running info.
 */
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.sydato.broadcasthandler.ATBroadcastHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

public class MachineStandIn extends ContextWrapper {

	public static final String TAG = "MACHINE";

	private final File card;

	public MachineStandIn(Context base) throws IOException {
		super(base);
		card = new File(Files.createTempDirectory("sdcard").toFile(), "Android/data/" + getPackageName() + "/files");
		card.mkdirs();
		ShadowEnvironment.setExternalStorageRemovable(card, true);
		IntentFilter filter = new IntentFilter(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO);
		filter.addAction(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_SETTING);
		base.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(ATBroadcastHandler.MACHINE_INFO_REQUEST)) {
					answerMachineInfo();
				} else if (ATBroadcastHandler.ACTION_ANPLUS_RUNNING_SETTING.equals(intent.getAction())) {
					Log.i(TAG, "command received with extras " + (intent.getExtras() == null ? "" : String.join(", ", intent.getExtras().keySet())));
				}
			}
		}, filter);
	}

	/** The app's usual external files folder, then the card's, as a phone with a card lists them. */
	@Override
	public File[] getExternalFilesDirs(String type) {
		// Unlike ContextWrapper, which passes this call to its base context, this always returns
		// the base's single folder followed by the card.
		return new File[] { getBaseContext().getExternalFilesDir(type), card };
	}

	private void answerMachineInfo() {
		try {
			JSONObject info = new JSONObject();
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("sdk", Build.VERSION.SDK_INT);
			broadcastRunningInfo(ATBroadcastHandler.MACHINE_INFO_RESPONSE, info.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Reports the machine's running state, as the machine does on its own. */
	public void reportRunningInfo(String json) {
		broadcastRunningInfo(ATBroadcastHandler.ANPLUS_KEY_RUNNING_INFO, json);
	}

	private void broadcastRunningInfo(String extra, String json) {
		Intent intent = new Intent(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO);
		intent.putExtra(extra, json);
		sendBroadcast(intent);
	}
}
