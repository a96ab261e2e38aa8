// Stand-in for the game's native engine: does the engine's part of each DBNative* call in Java, over the
// engine's folder (saves in root/Saves/, a save's in-game date on its first line), and runs its loop.
package com.dalranix.drb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalranix.drb.GEDropbox;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EngineStandIn extends GEDropbox
{
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public boolean cancelAtFirstProgress = false;
	private final File root;
	private volatile int transferState = 2;
	private String fileToCompare;

	public EngineStandIn(Context context, Session session, File root)
	{
		super(context, session, root + "/Saves/", "/Saves/");
		this.root = root;
	}

	/** Idles the main looper until event 5, 7 or 8 arrives or the time limit passes. */
	public void runLoop(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while(System.currentTimeMillis() < end && events.stream().noneMatch(e -> e.matches("event [578](:.*)?")))
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void event(String text)
	{
		events.add(text);
		System.out.println(text);
	}

	@Override
	public void DBNativeSetTransferState(int state) { transferState = state; }

	@Override
	public int DBNativeGetTransferState() { return transferState; }

	@Override
	public boolean DBNativeSendDropboxEvent(int event)
	{
		event("event " + event);
		if(event != 3) return false;
		File local = new File(root, "Saves/" + fileToCompare);
		return !local.exists() || gameDate(new File(local + ".tmp")).compareTo(gameDate(local)) > 0;
	}

	@Override
	public void DBNativeSendDropboxEventWMessage(int event, String message)
	{
		event("event " + event + ": " + message);
	}

	@Override
	public void DBNativeSetFileToCompare(String file) { fileToCompare = file; }

	@Override
	public void DBNativeRemoveOlderFile(boolean keepDropbox, String tmpPath, String localPath)
	{
		File tmp = new File(root, tmpPath);
		if(keepDropbox) tmp.renameTo(new File(root, localPath));
		else tmp.delete();
	}

	@Override
	public void DBNativeSetTransferProgress(long bytes, long total)
	{
		System.out.println("progress " + GetCurrentTransfer() + ": " + bytes + " of " + total);
		if(cancelAtFirstProgress)
		{
			cancelAtFirstProgress = false;
			DBCancel();
		}
	}

	private static String gameDate(File save)
	{
		try
		{
			List<String> lines = Files.readAllLines(save.toPath());
			return lines.isEmpty() ? "" : lines.get(0);
		} catch(IOException e)
		{
			return "";
		}
	}
}
