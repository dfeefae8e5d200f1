/*
 * Plays Unity's part: makes the plug-in's calls as a game does from C#, with MachineStandIn as
 * the activity, and prints what each returns. Runs under RobolectricTestRunner, which gives it an
 * Android application; it asserts nothing.
 *   mvn -q test -Dtest=UnityHostExample -Dapp.path=mygame '-Drunning.info={"speed":8}'
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydato.broadcasthandler.ATBroadcastHandler;
import com.sydato.downloadersupport.DownloaderSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** Where Unity would wait for the next frame. */
	private static void frame() {
		// Runs every task queued on the main looper, which is how queued broadcasts reach their
		// receivers. Without it, reads right after a send would not see the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(String what, Object value) {
		System.out.println(">> " + what + " = " + value);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String appPath = System.getProperty("app.path", "mygame");
		String runningInfo = System.getProperty("running.info", "{\"speed\":8}");
		MachineStandIn activity = new MachineStandIn(RuntimeEnvironment.getApplication());

		ATBroadcastHandler.InitBroadcastHandler(activity);
		ATBroadcastHandler.Activate();
		ATBroadcastHandler.SendMachineInfoRequest();
		frame();
		ATBroadcastHandler.SendIntent(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_SETTING, ATBroadcastHandler.ANPLUS_KEY_RUNNING_CTRL);
		frame();
		activity.reportRunningInfo(runningInfo);
		frame();
		// Reads what was kept for the machine-info answer, for the request echo and for the
		// running info, each looked up by its own name.
		show("JSONResponse(MACHINE_INFO_RESPONSE)", ATBroadcastHandler.JSONResponse(ATBroadcastHandler.MACHINE_INFO_RESPONSE));
		show("JSONResponse(MACHINE_INFO_REQUEST)", ATBroadcastHandler.JSONResponse(ATBroadcastHandler.MACHINE_INFO_REQUEST));
		show("JSONResponse(ACTION_ANPLUS_RUNNING_INFO)", ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO));
		show("LastIntentAction()", ATBroadcastHandler.LastIntentAction());
		show("LastJSONResponseString()", ATBroadcastHandler.LastJSONResponseString());

		// A report is still broadcast after Shutdown, to show what the plug-in returns for running
		// info once it has stopped.
		ATBroadcastHandler.Shutdown();
		activity.reportRunningInfo("{\"after\":\"Shutdown\"}");
		frame();
		show("JSONResponse(ACTION_ANPLUS_RUNNING_INFO) after Shutdown", ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO));

		DownloaderSupport.SetDownloadRepository(activity, appPath);
		for (File folder : activity.getExternalFilesDirs(null)) {
			File repository = new File(folder, appPath);
			show("exists " + repository, repository.isDirectory());
		}
		// Shows each folder the plug-in listed and whether it counts it as the card.
		for (String folder : DownloaderSupport.ListDownloadFolders(activity)) {
			show("IsExternal(" + folder + ")", DownloaderSupport.IsExternal(folder));
		}
	}
}
