// The start: plays the game engine's calls against the Dropbox stand-in, with the folders given as system
// properties (engine, dropbox, optional delete and cancel=true). Run it as the README says.
package com.dalranix.drb.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		File engineFolder = new File(System.getProperty("engine"));
		File dropboxFolder = new File(System.getProperty("dropbox"));
		DropboxStandIn dropbox = new DropboxStandIn(dropboxFolder);
		try
		{
			EngineStandIn engine = new EngineStandIn(RuntimeEnvironment.getApplication(), dropbox.session(),
					engineFolder);
			engine.cancelAtFirstProgress = Boolean.getBoolean("cancel");
			if(System.getProperty("delete") != null)
			{
				engine.DBDelete(System.getProperty("delete"));
			}
			engine.DBSync();
			engine.runLoop(engine.cancelAtFirstProgress ? 5000 : 60000);
			System.out.println("events: " + engine.events);
			list("engine", new File(engineFolder, "Saves"));
			list("dropbox", new File(dropboxFolder, "Saves"));
		} finally
		{
			dropbox.stop();
		}
	}

	private static void list(String name, File saves)
	{
		String[] files = saves.list();
		System.out.println(name + " Saves: " + (files == null ? "(none)" : String.join(", ", files)));
	}
}
