/*
 * Robolectric tests of how DownloaderSupport lists the app's external files folders, tells the
 * removable one apart, creates the repository folder, and logs. Each test uses a context that
 * lists the app's own folder first and then a temporary folder marked removable. Before that
 * context is built, reflection clears the class's static listing and folder.
 */
package com.sydato.downloadersupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.sydato.broadcasthandler.ATBroadcastHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderSupportTest {

	/**
	 * TemporaryFolder creates a fresh "card" folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File internal;
	private File card;
	private Context device;

	/** A phone with a card: the internal external files folder first, then the card's. */
	@Before
	public void deviceWithCard() throws Exception {
		// The class keeps its listing and folder in static fields, which outlive each test.
		for (String name : new String[] { "downloadableFolders", "repoFolder" }) {
			Field f = DownloaderSupport.class.getDeclaredField(name);
			f.setAccessible(true);
			// A null receiver is used because the fields are static. Without this reset, the
			// listing from an earlier test would be returned, since the first listing is kept.
			f.set(null, null);
		}
		Context app = RuntimeEnvironment.getApplication();
		internal = app.getExternalFilesDir(null);
		card = tmp.newFolder("card");
		// Marking the folder removable is what makes IsExternal report it as the card.
		ShadowEnvironment.setExternalStorageRemovable(card, true);
		// Only getExternalFilesDirs is overridden. Every other call goes to the application.
		device = new ContextWrapper(app) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				return new File[] { internal, card };
			}
		};
	}

	@Test
	public void listsTheFoldersOnceAndTellsTheCardApart() {
		// A null context gives null and leaves nothing listed, because the next call still lists
		// the device's two folders.
		assertNull(DownloaderSupport.ListDownloadFolders(null));
		String[] folders = DownloaderSupport.ListDownloadFolders(device);
		// Both arrays are sorted so that the order of the listing does not matter.
		Arrays.sort(folders);
		String[] expected = { internal.getPath(), card.getPath() };
		Arrays.sort(expected);
		assertArrayEquals(expected, folders);
		assertTrue(DownloaderSupport.IsExternal(card.getPath()));
		assertFalse(DownloaderSupport.IsExternal(internal.getPath()));
		// A path that was never listed counts as not external.
		assertFalse(DownloaderSupport.IsExternal("/never/listed"));
		// the first listing stays, whatever the context
		assertSame(DownloaderSupport.ListDownloadFolders(device),
				DownloaderSupport.ListDownloadFolders(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void repositoryIsMadeOnTheCardOnTheFirstCallOnly() {
		// The repository is created only under the card, and the choice is logged as "Using: <card
		// path>" followed by a line saying it is external.
		DownloaderSupport.SetDownloadRepository(device, "game");
		assertTrue(new File(card, "game").isDirectory());
		assertFalse(new File(internal, "game").exists());
		assertTrue(ShadowLog.getLogsForTag("ICDLUNITYJAVA").stream()
				.anyMatch(l -> l.msg.equals("Using: " + card.getPath() + "\nIt is external")));

		// The second call creates nothing, because the folder chosen on the first call is kept.
		DownloaderSupport.SetDownloadRepository(device, "other");
		assertFalse(new File(card, "other").exists());
	}

	@Test
	public void loggersWriteUnderEachTag() {
		// Each static or instance logger call writes one message under its class's tag.
		// Constructing DownloaderSupport also logs its init line, so that line comes before
		// "static logger".
		ATBroadcastHandler.logger();
		new ATBroadcastHandler().Logger();
		new DownloaderSupport();
		DownloaderSupport.logger();
		assertEquals(Arrays.asList("[Java] static logger", "[Java] instance logger"),
				ShadowLog.getLogsForTag(ATBroadcastHandler.TAG).stream().map(l -> l.msg).toList());
		assertEquals(Arrays.asList("[Java] downloader support class init", "[Java] static logger"),
				ShadowLog.getLogsForTag("ICDLUNITYJAVA").stream().map(l -> l.msg).toList());
	}
}
