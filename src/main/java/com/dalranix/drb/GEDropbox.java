/*
 * Holds the state one Dropbox sync works through and starts the background tasks that do the work.
 * DBSync and DBDelete each start a task with this object, and the task reaches the SDK, the save
 * folders and the queues through the getters and setters. DBProcessFiles picks the next step: a
 * download task while dropboxPaths has entries, otherwise an upload task while filesToUpload has
 * entries, otherwise DBFinishTransfer. It starts at most one task per call, so emptying the lists
 * takes repeated calls. The DBNative methods carry events, results and progress back to the
 * engine.
 */
package com.dalranix.drb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.session.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The game engine's door to Dropbox. The native engine creates it with its linked session and both
 * save folders, calls DBSync, DBDelete and DBCancel, and is called back through the DBNative methods.
 */
public class GEDropbox
{
	//Shared with the tasks so a cancel knows what was in flight
	public static ArrayList<String> CURRENT_DOWNLOAD_LIST = new ArrayList<String>();
	/**
	 * These are static, so every GEDropbox instance shares their values and they outlive any one
	 * instance.
	 */
	public static String CURRENT_UPLOAD = null;
	public static String CURRENT_UL_REV = null;
	
	private Context context;
	private DropboxAPI<Session> dropbox;
	private String localSavePath;
	private String dropboxSavePath;
	
	/**
	 * Getters return these lists themselves and setters store the given list without copying, so
	 * the caller and this object then share one list.
	 */
	private ArrayList<String> dropboxPaths = new ArrayList<String>();
	private ArrayList<String> dropboxRevs = new ArrayList<String>();
	private ArrayList<String> filesToUpload = new ArrayList<String>();
	private ArrayList<String> revsToUpload = new ArrayList<String>();
	
	private int processedFiles = 0;
	private int processFileCount = 0;
	private String currentTransfer = null;
	private boolean userCancelled = false;
	/**
	 * Within this class only DBSetWorking sets this to true; DBFinishTransfer clears it together
	 * with currentTransfer.
	 */
	private boolean working = false;
	
	/**
	 * Both save paths end in "/", for example "<files>/Saves/" and "/Saves/".
	 */
	public GEDropbox(Context context, Session session, String localSavePath, String dropboxSavePath)
	{
		this.context = context;
		this.dropbox = new DropboxAPI<Session>(session);
		this.localSavePath = localSavePath;
		this.dropboxSavePath = dropboxSavePath;
	}
	
	//Engine calls
	public void DBSync()
	{
		Log.d("GEDropbox", "[DBSync] Starting sync");
		new DRBBackgroundSync().execute(this);
	}
	
	public void DBDelete(String path)
	{
		// The path reaches the task through a static field of DRBBackgroundDelete, because execute
		// receives only this object.
		DRBBackgroundDelete.filename = path;
		new DRBBackgroundDelete().execute(this);
	}
	
	/**
	 * Closing the active stream makes the running transfer throw; its task then cleans up.
	 */
	public void DBCancel()
	{
		Log.d("GEDropbox", "[DBCancel] User cancelled the transfer");
		// The flag is set before the streams close, so it is already true when the closed stream
		// makes the transfer fail.
		SetUserCancelled(true);
		
		try
		{
			// Either stream is null when no transfer of its kind is open. Both closes share one
			// try, so if closing the download stream throws, the upload stream stays open.
			if(DRBBackgroundDownloadFile.ACTIVE_OUTPUT_STREAM != null) DRBBackgroundDownloadFile.ACTIVE_OUTPUT_STREAM.close();
			if(DRBBackgroundUploadFile.ACTIVE_INPUT_STREAM != null) DRBBackgroundUploadFile.ACTIVE_INPUT_STREAM.close();
		} catch (IOException e) {
			Log.e("GEDropbox", "[DBCancel] " + e);
		}
	}
	
	public void DBProcessFiles()
	{
		// Downloads come first: with two paths in dropboxPaths and one file in filesToUpload, this
		// call starts a download task and no upload.
		if(dropboxPaths.size() > 0)
		{
			new DRBBackgroundDownloadFile().execute(this);
		} else if(filesToUpload.size() > 0)
		{
			new DRBBackgroundUploadFile().execute(this);
		} else
		{
			DBFinishTransfer();
		}
	}
	
	public void DBFinishTransfer()
	{
		working = false;
		currentTransfer = null;
		DBNativeSetTransferState(2);
	}
	
	/**
	 * 0 = no connection, 1 = mobile, 2 = anything else
	 */
	public int DBGetConnectionType()
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		// No active network, or one that is not yet connected, counts as 0; any connected type
		// other than mobile, such as Wi-Fi, gives 2.
		if(info == null || info.isConnected() == false) return 0;
		if(info.getType() == ConnectivityManager.TYPE_MOBILE) return 1;
		return 2;
	}
	
	//File helpers
	public ArrayList<String> DBCreateListFromFile(String path)
	{
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(path);
		
		// A missing file gives an empty list; a read error is logged and returns the lines read
		// before it.
		if(file.exists() == false) return list;
		
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			
			while((line = reader.readLine()) != null) list.add(line);
			reader.close();
		} catch (IOException e) {
			Log.e("GEDropbox", "[DBCreateListFromFile] " + e);
		}
		
		return list;
	}
	
	public void DBWriteArrayToFile(String path, ArrayList<String> list)
	{
		try
		{
			// Passing false overwrites the file. Each entry ends with a newline, so
			// DBCreateListFromFile reads [a, b] back as written, and an empty list leaves an empty
			// file rather than no file.
			FileWriter writer = new FileWriter(path, false);
			
			for(String entry : list) writer.write(entry + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e("GEDropbox", "[DBWriteArrayToFile] " + e);
		}
	}
	
	public String DBGetFileExtension(String path)
	{
		// The search covers the whole path: "a.cap" gives "cap", while "a" and "a." both give "".
		// A dot that appears only in a folder name, as in "v.2/a", gives "2/a".
		int dot = path.lastIndexOf('.');
		
		return dot < 0 ? "" : path.substring(dot + 1);
	}
	
	public String DBGetLastPathComponent(String path)
	{
		// "/Saves/a.cap" gives "a.cap". With no slash, lastIndexOf is -1, so the whole string
		// comes back; a trailing slash gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	public File DBOpenLocalFile(String path)
	{
		File file = new File(path);
		// A missing path gives null rather than a File, so callers must check the result.
		return file.exists() ? file : null;
	}
	
	public Date DBFormatDropboxDate(String date)
	{
		return RESTUtility.parseDate(date);
	}
	
	//Implemented by the engine's native library
	public native void DBNativeSetTransferState(int state);
	public native int DBNativeGetTransferState();
	public native boolean DBNativeSendDropboxEvent(int event);
	public native void DBNativeSendDropboxEventWMessage(int event, String message);
	public native void DBNativeSetFileToCompare(String file);
	public native void DBNativeRemoveOlderFile(boolean keepDropbox, String tmpPath, String localPath);
	public native void DBNativeSetTransferProgress(long bytes, long total);
	
	//Getters and setters
	public DropboxAPI<Session> GetDropbox() { return dropbox; }
	public String GetLocalSavePath() { return localSavePath; }
	public String GetDropboxSavePath() { return dropboxSavePath; }
	
	public ArrayList<String> GetDropboxPaths() { return dropboxPaths; }
	public void SetDropboxPaths(ArrayList<String> paths) { dropboxPaths = paths; }
	public ArrayList<String> GetDropboxRevs() { return dropboxRevs; }
	public void SetDropboxRevs(ArrayList<String> revs) { dropboxRevs = revs; }
	public ArrayList<String> GetFilesToUpload() { return filesToUpload; }
	public void SetFilesToUpload(ArrayList<String> files) { filesToUpload = files; }
	public ArrayList<String> GetRevsToUpload() { return revsToUpload; }
	public void SetRevsToUpload(ArrayList<String> revs) { revsToUpload = revs; }
	
	public int GetProcessedFiles() { return processedFiles; }
	public void SetProcessedFiles(int count) { processedFiles = count; }
	public int GetProcessFileCount() { return processFileCount; }
	public void SetProcessFileCount(int count) { processFileCount = count; }
	
	public String GetCurrentTransfer() { return currentTransfer; }
	public void SetCurrentTransfer(String path) { currentTransfer = path; }
	public boolean GetUserCancelled() { return userCancelled; }
	public void SetUserCancelled(boolean cancelled) { userCancelled = cancelled; }
	public boolean DBIsWorking() { return working; }
	public void DBSetWorking(boolean isWorking) { working = isWorking; }
}
