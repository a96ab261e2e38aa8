package com.dalranix.drb;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Uploads the head of the upload queue to the Dropbox save path. It then records the new rev in
 * pathfile/revfile and drops the file from changes.nsa.
 */
class DRBBackgroundUploadFile extends AsyncTask<GEDropbox,Void,Boolean>
{ 
	private DropboxAPI.Entry response = null;
	private GEDropbox drb = null;
	
	public static FileInputStream ACTIVE_INPUT_STREAM = null;
	
	@Override
	protected Boolean doInBackground(GEDropbox... DropboxInstance)
	{	
		//Check DropboxInstance first
		drb = DropboxInstance[0];
		
		if(drb == null)	return false;
		if(drb.GetFilesToUpload() == null) return false;
		
		//Ok, we're working on things... So we're uploading!
		drb.DBNativeSetTransferState(0);
		drb.DBSetWorking(true);
		
		//Assume its a new file..
		String rev = "nil";
		
		//Check if array is valid first
		if(drb.GetRevsToUpload() != null)
		{
			// An empty rev list leaves rev as "nil", the same marker used for new files.
			if(drb.GetRevsToUpload().size() > 0) //If there is a revision to get
			{
				rev = drb.GetRevsToUpload().get(0); //first in array
			}
		}
		
		String toUpload = drb.GetFilesToUpload().get(0);
		
		//Make note of the path
		String fullLocalPath = drb.GetLocalSavePath() + drb.DBGetLastPathComponent(toUpload);
		// Kept until onPostExecute clears it, so onCancelled can tell an upload was in flight and
		// re-queue it.
		GEDropbox.CURRENT_UPLOAD = toUpload;
		GEDropbox.CURRENT_UL_REV = rev;
		
		drb.GetFilesToUpload().remove(0);
		// A rev head read above is removed with its file; a missing or empty rev list has none.
		if(drb.GetRevsToUpload() != null && drb.GetRevsToUpload().size() > 0) drb.GetRevsToUpload().remove(0);
		
		// "nil" becomes a null rev for putFile, meaning no known parent revision.
		if(rev.equals("nil")) rev = null; //Cue null value
		
		//Same as DropboxDownload - But uploading instead
		Log.d("GEDropbox", "[DBUploadSingleFile] Asking to upload " + drb.DBGetLastPathComponent(toUpload) 
				+ " to dropbox with rev " + rev);
		
		//Mark the current transfer
		drb.SetCurrentTransfer(drb.GetDropboxSavePath() + drb.DBGetLastPathComponent(toUpload));
		
		File localFile = new File(fullLocalPath);
		
		//Try to upload file to Dropbox
		try
		{
			DRBProgressListener progressListener = new DRBProgressListener(drb);

			ACTIVE_INPUT_STREAM = new FileInputStream(localFile);

			// The length is read from the file just before the upload, so it matches the stream
			// being sent.
			response = drb.GetDropbox().putFile(drb.GetDropboxSavePath() + drb.DBGetLastPathComponent(toUpload), 
					ACTIVE_INPUT_STREAM, localFile.length(), rev, progressListener);
		} catch (Exception e) 
		{
			Log.e("GEDropbox", "[DBUploadSingleFile] " + e);
			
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
			// upload is re-queued.
			cancel(true);

			drb.DBFinishTransfer();
			
			return false;
		} finally
		{
			if(ACTIVE_INPUT_STREAM != null)
			{
				try {
					ACTIVE_INPUT_STREAM.close();
				} catch (IOException e) {}
			}
		}

		return true;
	}
	
	@Override
	protected void onCancelled(Boolean resultSuccess)
	{
		Log.d("GEDropbox", "[DBUploadSingleFile] Procedure cancelled.");
		
		//Check if we were in the middle of uploading a real file
		if(GEDropbox.CURRENT_UPLOAD != null) 
		{	
			//Well, to be safe just add it back onto changes so it'll re-upload
			String changefile = drb.GetLocalSavePath() + "changes.nsa";
			ArrayList<String> changesFileArray = drb.DBCreateListFromFile(changefile);

			changesFileArray.add(GEDropbox.CURRENT_UPLOAD); //Add same file back!

			drb.DBWriteArrayToFile(changefile, changesFileArray);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{	
		if(result == false) return; //No instance or upload list, so nothing was uploaded
		
		Log.d("GEDropbox", "[DBUploadSingleFile] File uploaded successfully to path: " + response.path
				+ " with new rev " + response.rev);
		
		//Add to processed files
		drb.SetProcessedFiles(drb.GetProcessedFiles() + 1);
		
		//Clear current_upload as we're done here..
		GEDropbox.CURRENT_UPLOAD = null;
		GEDropbox.CURRENT_UL_REV = null;
		
		//We have to add the new rev file to the pathfile and revfile
		String pathfile = drb.GetLocalSavePath() + "pathfile.nsa";
		String revfile = drb.GetLocalSavePath() + "revfile.nsa";
		
		ArrayList<String> pathFileArray = drb.DBCreateListFromFile(pathfile);
		ArrayList<String> revFileArray = drb.DBCreateListFromFile(revfile);
		
		if(pathFileArray != null && revFileArray != null) //If we have values to manipulate
		{
			Log.d("GEDropbox", "[DBUploadSingleFile] Path and Rev exist");
			
			String path = "";
			boolean bFound = false;
			
			for(int i = 0; i < pathFileArray.size(); i++)
			{
				path = pathFileArray.get(i);

				// Exact, case-sensitive match on the path Dropbox returned. On a miss, both path
				// and rev are appended so the files stay index-aligned.
				if (path.equals(response.path)) //We found it!!
				{
					bFound = true;
					
					Log.d("GEDropbox", "[DBUploadSingleFile] Updating old rev " + revFileArray.get(i) 
							+ " with new " + response.rev);
					
					revFileArray.set(i, response.rev); //Replace old rev with new rev
					break;
				}
			}
			
			//Ok so if it was false we need to add BOTH Rev and path
			if(bFound == false)
			{
				//Grab the new path and remoterev of the uploaded file and add it to data
				Log.d("GEDropbox", "[DBUploadSingleFile] Rev doesn't exist so adding it to list along with path!");
				
				pathFileArray.add(response.path);
				revFileArray.add(response.rev);
			}
			
			//Rewrite the pathfile and revfile if we have a value
			drb.DBWriteArrayToFile(pathfile, pathFileArray);
			drb.DBWriteArrayToFile(revfile, revFileArray);
		}

		//Clear arrays
		pathFileArray.clear();
		revFileArray.clear();
		
		//Remove uploaded file from changes
		Log.d("GEDropbox", "[DBUploadSingleFile] Removing successfully updated file from changes.nsa");
		
		String path = "";
		
		String changefile = drb.GetLocalSavePath() + "changes.nsa";
		ArrayList<String> changesFileArray = drb.DBCreateListFromFile(changefile);
				
		if(changesFileArray != null)
		{
			for (int c = 0; c < changesFileArray.size(); c++) 
			{
				path = changesFileArray.get(c);

				//Under normal circumstances the path should equal exactly but on outdated saves, this may not occur
				if (drb.DBGetLastPathComponent(path)
						.equals(drb.DBGetLastPathComponent(response.path))) 
				{
					Log.d("GEDropbox", "[DBUploadSingleFile] Found file in array, removing!");
					
					changesFileArray.remove(c);
					c--; //Subtract 1
				}
			}
			
			drb.DBWriteArrayToFile(changefile, changesFileArray);
		}
		
		changesFileArray.clear();
		
		Log.d("GEDropbox", "[DBUploadSingleFile] Is that everything?");
		
		// Same chaining as downloads: finish when both queues are empty, otherwise return to state
		// 2 and process the next file.
		if(drb.GetDropboxPaths().size() == 0 && drb.GetFilesToUpload().size() == 0) {
			drb.DBNativeSendDropboxEvent(7);
			drb.DBFinishTransfer();
		} else {
			drb.DBNativeSetTransferState(2);
			drb.DBProcessFiles(); //Try processing more
		}
	}
}
