package com.dalranix.drb;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Downloads the head of the download queue into a ".tmp" file in the local save folder. The native
 * side then decides which copy survives.
 */
class DRBBackgroundDownloadFile extends AsyncTask<GEDropbox,Void,Boolean>
{ 
	private DropboxAPI.DropboxFileInfo info = null;
	private DropboxAPI.Entry response = null;
	private GEDropbox drb = null;
	
	/**
	 * Public and static, so all instances share one stream. A second download started alongside
	 * would replace it.
	 */
	public static FileOutputStream ACTIVE_OUTPUT_STREAM = null;
	
	@Override
	protected Boolean doInBackground(GEDropbox... DropboxInstance)
	{	
		//Check DropboxInstance first
		drb = DropboxInstance[0];
		
		if(drb == null)	return false;
		if(drb.GetDropboxPaths() == null) return false;
	
		//Ok, we're working on things... So we're downloading!
		drb.DBNativeSetTransferState(1);
		
		String toDownload = drb.GetDropboxPaths().get(0);
		// The copy is taken before the head is removed, so it still holds the file now in flight.
		// onCancelled marks those entries, and onPostExecute drops index 0.
		GEDropbox.CURRENT_DOWNLOAD_LIST = new ArrayList<String>(drb.GetDropboxPaths()); //Dupe the downloads for use if cancelled
		// Paths and revs are parallel lists, so both heads are removed together. get(0) above
		// throws if the path list is empty.
		drb.GetDropboxPaths().remove(0);
		drb.GetDropboxRevs().remove(0);
		
		//Make note of the filename and hence local path, also add .tmp
		String fullLocalPath = drb.GetLocalSavePath() + drb.DBGetLastPathComponent(toDownload);
		// For example, a local path of "/saves/" and a last component of "a.cap" give
		// "/saves/a.cap.tmp".
		fullLocalPath += ".tmp"; //Download as a temporary file
		
		Log.d("GEDropbox", "[DBDownloadSingleFile] Asking to download " 
				+ drb.DBGetLastPathComponent(toDownload) + " from dropbox");
		
		//Try to download file from Dropbox
		try
		{		
			DRBProgressListener progressListener = new DRBProgressListener(drb);
			
			drb.SetCurrentTransfer(toDownload);
			
			File localFile = new File(fullLocalPath);
            ACTIVE_OUTPUT_STREAM = new FileOutputStream(localFile);
			
            info = drb.GetDropbox().getFile(toDownload, null, ACTIVE_OUTPUT_STREAM, progressListener); //<Dropbox Path (Source), Rev, OutputStream (Output), Listener>
		} 	catch (Exception e) 
		{
			Log.e("GEDropbox", "[DBDownloadSingleFile] " + e);
			
			//Check if user initiated cancellation
			if(drb.GetUserCancelled() == false)
			{
				if(drb.DBGetConnectionType() == 0) { 
					drb.DBNativeSendDropboxEventWMessage(5, "Failed to sync.. No internet connection detected.");
				} else if(drb.DBGetConnectionType() == 1) {
					drb.DBNativeSendDropboxEventWMessage(5, "Failed to sync.. Mobile data connection too unstable.");
				} else {
					drb.DBNativeSendDropboxEventWMessage(5, "Failed to sync.. Your connection may be unstable.");
				}
				
			} else { drb.SetUserCancelled(false); } //Reset User cancelled
			
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
			// success path never runs for this file.
			cancel(true);

			drb.DBFinishTransfer();
			
			return false;
		} finally
		{
			// Runs on both success and failure, so the .tmp file is closed before onPostExecute
			// hands it to the native side.
			if(ACTIVE_OUTPUT_STREAM != null)
			{
				try {
					ACTIVE_OUTPUT_STREAM.close();
				} catch (IOException e) {}
			}
		}
		
		return true;
	}
	
	@Override
	protected void onCancelled(Boolean resultSuccess)
	{
		Log.d("GEDropbox", "[DBDownloadSingleFile] Procedure cancelled.");
		
		//Check if we were in the middle of downloading any real files
		if(GEDropbox.CURRENT_DOWNLOAD_LIST.size() > 0) 
		{
			String revFile = drb.GetLocalSavePath() + "revfile.nsa";
			String pathFile = drb.GetLocalSavePath() +  "pathfile.nsa";
			
			ArrayList<String> revFileArray = drb.DBCreateListFromFile(revFile);
			ArrayList<String> pathFileArray = drb.DBCreateListFromFile(pathFile);
			
			//Compare each file in pathFile with CURRENT_DOWNLOAD_LIST - Mark any corresponding revFile's as "IAmError"
			for(int a = 0; a < pathFileArray.size(); a++)
			{
				for(int b = 0; b < GEDropbox.CURRENT_DOWNLOAD_LIST.size(); b++)
				{
					Log.d("GEDropbox", "[DBCancelDownload] " + pathFileArray.get(a) 
										+ " | " + GEDropbox.CURRENT_DOWNLOAD_LIST.get(b));
					// Matches full Dropbox paths exactly. Replacing the rev at the same index
					// means the next sync sees a rev that differs from the server's, so the file
					// can be queued again. This relies on pathfile and revfile being
					// index-aligned.
					if(pathFileArray.get(a).equals(GEDropbox.CURRENT_DOWNLOAD_LIST.get(b)))
					{
						revFileArray.set(a, "IAmError");
					}
				}
			}
			
			//Write the new array to revfile
			drb.DBWriteArrayToFile(revFile, revFileArray);
		}	
		
		//Set back to state 2
		drb.DBNativeSetTransferState(2);
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
		if(result == false) return; //No instance or download list, so nothing was downloaded
		
		//Get metadata on the file that was loaded
		response = info.getMetadata();
		
		//Remove the finished download from CURRENT_DOWNLOAD_LIST
		GEDropbox.CURRENT_DOWNLOAD_LIST.remove(0);
		
		Log.d("GEDropbox", "[DBDownloadSingleFile] File loaded into path: " + response.path);
		Log.d("GEDropbox", "[DBDownloadSingleFile] Comparing file in game dates");
		
		//Get the fileName
		String srcFile = GetBaseFilename(response.path);
		
		//Call natively to set the file to compare
		drb.DBNativeSetFileToCompare(srcFile);
		
		//Call JNI to get more of the information we need to do the comparison
		boolean bKeepDB = drb.DBNativeSendDropboxEvent(3);
				
		String tmpPath = response.path;
		String localPath = "";
		
		//Build the local path from the dropbox path
		if (tmpPath.startsWith("/") || tmpPath.startsWith("\\")) 
	    {
			// For an absolute path, the local path is the Dropbox save path minus its first
			// character plus the base name. For example, "/Saves/" and "a.cap" give "Saves/a.cap".
			localPath = drb.GetDropboxSavePath().substring(1) + srcFile;
	    } else {
	    	localPath = tmpPath;
	    }
		
		//Append .tmp to path
		tmpPath = localPath + ".tmp";
		
		Log.d("GEDropbox", "[DBDownloadSingleFile] Response path: " + localPath);
		
		/*
			bKeepDB = Result of the native comparison
			tmpPath = The .tmp version (Downloaded version)
			localPath = The REAL file
		*/
		Log.d("GEDropbox", "[DBDownloadSingleFile] Passing over to JNI [bKeepDB: " + bKeepDB 
				+ " | tmpPath: " + tmpPath + " | localPath: " + localPath + "]");
		
		// bKeepDB, from the native comparison, decides which of the downloaded .tmp file and the
		// real file is kept.
		drb.DBNativeRemoveOlderFile(bKeepDB, tmpPath, localPath);
		
		Log.d("GEDropbox", "[DBDownloadSingleFile] Removed older file.");
		
		//Notify the native side
		drb.DBNativeSendDropboxEvent(4);
		
		//Add to processed files
		drb.SetProcessedFiles(drb.GetProcessedFiles() + 1);
		
		Log.d("GEDropbox", "[DBDownloadSingleFile] File download complete, moving swiftly along.");
		
		// Files are processed one task at a time. When both queues are empty the transfer
		// finishes; otherwise state goes back to 2 and the next file starts.
		if(drb.GetDropboxPaths().size() == 0 && drb.GetFilesToUpload().size() == 0) {
			drb.DBNativeSendDropboxEvent(7);
			drb.DBFinishTransfer();
		} else {
			drb.DBNativeSetTransferState(2);
			drb.DBProcessFiles(); //Try processing more
		}
	}
	
	/**
	 * Strips everything up to the last '/' or '\' and one trailing ".tmp". For example,
	 * "/Saves/a.cap.tmp" gives "a.cap". With no separator, the index is -1 and the whole string is
	 * kept.
	 */
	private String GetBaseFilename(String fullPath)
	{
		int pathIndex = 0; //Path index	
		int tmpIndex = 0; //Temp int

		pathIndex = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));

		String baseFile = fullPath.substring(pathIndex + 1); //Get the filename

		//Check for .tmp
		if (baseFile.endsWith(".tmp")) {
			tmpIndex = baseFile.length() - 4; //Index of last 4 characters
			baseFile = baseFile.substring(0, tmpIndex); //Start from beginning and trim last 4 chars
		}

		return baseFile;
	}
}
