/*
 * Runs GEDropbox end to end. Each test lays out saves in a temporary engine folder and in a folder
 * the loopback Dropbox serves, then calls DBSync on a fresh EngineStandIn, sometimes with DBDelete
 * or a cancel. runLoop then pumps the main looper until a closing event arrives, and the test
 * checks the events the engine received and the files left on both sides. Every test builds a new
 * engine, so apart from GEDropbox's static fields, anything one sync leaves for the next must be
 * in pathfile.nsa, revfile.nsa or changes.nsa in the local save folder. Robolectric supplies the
 * Context and a ConnectivityManager whose network info the last test swaps.
 */
package com.dalranix.drb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalranix.drb.stubs.DropboxStandIn;
import com.dalranix.drb.stubs.EngineStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Each job as the engine runs it: GEDropbox and its tasks against the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GEDropboxTest
{
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
	private static final long HOUR_AGO = NOW - 3600000;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File local;
	private File remote;
	private DropboxStandIn dropbox;

	@Before
	public void setUp() throws Exception
	{
		local = new File(temp.newFolder("engine"), "Saves");
		remote = new File(temp.newFolder("dropbox"), "Saves");
		local.mkdirs();
		remote.mkdirs();
		dropbox = new DropboxStandIn(remote.getParentFile());
	}

	@After
	public void tearDown()
	{
		dropbox.stop();
	}

	private EngineStandIn engine()
	{
		return new EngineStandIn(RuntimeEnvironment.getApplication(), dropbox.session(), local.getParentFile());
	}

	private static File save(File folder, String name, String content, long modified) throws Exception
	{
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes());
		file.setLastModified(modified);
		return file;
	}

	private static String read(File folder, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(folder, name).toPath()));
	}

	private static List<String> lines(File folder, String name) throws Exception
	{
		return Files.readAllLines(new File(folder, name).toPath());
	}

	private static EngineStandIn sync(EngineStandIn engine, long millis) throws Exception
	{
		engine.DBSync();
		engine.runLoop(millis);
		return engine;
	}

	private String revOnDropbox(EngineStandIn engine, String path) throws Exception
	{
		// A fileLimit of 1 and list set to false fetch only the entry's own metadata, whose rev
		// the tests compare with the local record.
		return engine.GetDropbox().metadata(path, 1, null, false, null).rev;
	}

	@Test
	public void syncDownloadsSaveOnlyOnDropbox() throws Exception
	{
		save(remote, "a.cap", "2031-01-01\nfrom dropbox\n", NOW);

		EngineStandIn engine = sync(engine(), 20000);

		assertEquals(Arrays.asList("event 3", "event 4", "event 7"), engine.events);
		assertEquals("2031-01-01\nfrom dropbox\n", read(local, "a.cap"));
		assertFalse(new File(local, "a.cap.tmp").exists());
		// The two files are parallel lists: line n of pathfile.nsa gives a Dropbox path, and line
		// n of revfile.nsa gives that path's rev at the last sync.
		assertEquals(Arrays.asList("/Saves/a.cap"), lines(local, "pathfile.nsa"));
		assertEquals(Arrays.asList(revOnDropbox(engine, "/Saves/a.cap")), lines(local, "revfile.nsa"));
	}

	@Test
	public void syncUploadsNewAndChangedSaves() throws Exception
	{
		// Dropbox's a.cap is an hour older and a.cap is listed in changes.nsa, so the expected
		// result is an upload without a download prompt; b.cap exists only locally.
		save(remote, "a.cap", "2030-01-01\nold\n", HOUR_AGO);
		save(local, "a.cap", "2031-01-01\nchanged\n", NOW);
		save(local, "b.cap", "2031-02-02\nnew\n", NOW);
		save(local, "changes.nsa", "a.cap\n", NOW);

		EngineStandIn engine = sync(engine(), 20000);

		assertEquals(Arrays.asList("event 7"), engine.events);
		assertEquals("2031-01-01\nchanged\n", read(remote, "a.cap"));
		assertEquals("2031-02-02\nnew\n", read(remote, "b.cap"));
		// readAllLines throws on a missing file, so changes.nsa must still exist, but emptied.
		assertTrue(lines(local, "changes.nsa").isEmpty());
		List<String> paths = lines(local, "pathfile.nsa");
		List<String> revs = lines(local, "revfile.nsa");
		assertEquals(revOnDropbox(engine, "/Saves/a.cap"), revs.get(paths.indexOf("/Saves/a.cap")));
		assertEquals(revOnDropbox(engine, "/Saves/b.cap"), revs.get(paths.indexOf("/Saves/b.cap")));
	}

	@Test
	public void secondSyncHasNothingToDo() throws Exception
	{
		save(local, "a.cap", "2031-01-01\n", NOW);
		sync(engine(), 20000);
		String rev = revOnDropbox(engine(), "/Saves/a.cap");

		EngineStandIn engine = sync(engine(), 20000);

		// The only event is 8 and the rev is unchanged, which means the second sync neither
		// uploaded nor downloaded a.cap.
		assertEquals(Arrays.asList("event 8"), engine.events);
		assertEquals(rev, revOnDropbox(engine, "/Saves/a.cap"));
	}

	@Test
	public void downloadKeepsSaveWithLaterGameDate() throws Exception
	{
		save(local, "a.cap", "2030-01-01\nlocal\n", HOUR_AGO);
		save(remote, "a.cap", "2031-06-01\ndropbox\n", NOW);
		save(local, "b.cap", "2031-06-01\nlocal\n", HOUR_AGO);
		save(remote, "b.cap", "2030-01-01\ndropbox\n", NOW);

		EngineStandIn engine = sync(engine(), 20000);

		assertEquals(Arrays.asList("event 3", "event 4", "event 3", "event 4", "event 7"), engine.events);
		assertEquals("2031-06-01\ndropbox\n", read(local, "a.cap"));
		assertEquals("2031-06-01\nlocal\n", read(local, "b.cap"));
		assertFalse(new File(local, "a.cap.tmp").exists() || new File(local, "b.cap.tmp").exists());
	}

	@Test
	public void deleteRemovesSaveAndIgnoresMissingPath() throws Exception
	{
		save(remote, "a.cap", "2031-01-01\n", NOW);
		save(remote, "b.cap", "2031-01-01\n", NOW);

		EngineStandIn engine = engine();
		engine.DBDelete("/Saves/a.cap");
		sync(engine, 20000); //Runs after the delete

		assertEquals(Arrays.asList("b.cap"), Arrays.asList(remote.list()));
		// These events come from the sync downloading b.cap; the delete adds none of its own.
		assertEquals(Arrays.asList("event 3", "event 4", "event 7"), engine.events);

		engine = engine();
		engine.DBDelete("/Saves/none.cap");
		sync(engine, 20000);

		assertEquals(Arrays.asList("b.cap"), Arrays.asList(remote.list()));
		assertEquals(Arrays.asList("event 8"), engine.events);
	}

	@Test
	public void cancelMarksDownloadAndRequeuesUpload() throws Exception
	{
		// The file is 4,000,000 bytes so that progress is reported before the transfer ends, which
		// gives cancelAtFirstProgress a callback to cancel from.
		byte[] big = new byte[4000000];
		Arrays.fill(big, (byte)'x');
		Files.write(new File(remote, "down.cap").toPath(), big);

		EngineStandIn engine = engine();
		engine.cancelAtFirstProgress = true;
		// A cancelled sync sends no event 5, 7 or 8, so runLoop waits out the full 3 seconds.
		sync(engine, 3000);

		// The cancelled download's rev line reads IAmError instead of a real rev, and the engine
		// is left in transfer state 2, the same state DBFinishTransfer sets.
		assertEquals(Arrays.asList("IAmError"), lines(local, "revfile.nsa"));
		assertEquals(2, engine.DBNativeGetTransferState());
		assertTrue(engine.events.isEmpty());

		new File(remote, "down.cap").delete();
		Files.write(new File(local, "up.cap").toPath(), big);
		engine = engine();
		engine.cancelAtFirstProgress = true;
		sync(engine, 3000);

		assertEquals(Arrays.asList("up.cap"), lines(local, "changes.nsa"));
		assertFalse(new File(remote, "up.cap").exists());
	}

	@Test
	public void failureMessageFollowsConnection() throws Exception
	{
		// With the server stopped, every request fails, so the expected message depends only on
		// the connection type: DBGetConnectionType returns 0, 1 and 2 for no network, mobile and
		// Wi-Fi, giving the three texts below.
		dropbox.stop();
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(Arrays.asList("event 5: Failed to sync.. No internet connection detected."), sync(engine(), 20000).events);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(Arrays.asList("event 5: Failed to sync.. Mobile data connection too unstable."), sync(engine(), 20000).events);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(Arrays.asList("event 5: Failed to sync.. Your connection may be unstable."), sync(engine(), 20000).events);
	}
}
