package com.dalranix.drb;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Compares the Dropbox listing with local files and the stored pathfile, revfile and changes
 * lists. It fills the download and upload queues, then starts processing.
 */
class DRBBackgroundSync extends AsyncTask<GEDropbox,Void,Boolean>
{
	
	@Override
	protected Boolean doInBackground(GEDropbox... DropboxInstance)
	{	
		//Check DropboxInstance first
		GEDropbox dbInst = DropboxInstance[0];
		
		if(dbInst == null) throw new NullPointerException("Instance of GEDropbox is null");
		
		//If it exists then carry on
		
		String changeFile = "changes.nsa";
		String revFile = "revfile.nsa";
		String pathFile = "pathfile.nsa";
		
		DropboxAPI.Entry metadata = null;
		Date localDate = null;
		Date dropboxDate = null;
		
		File localFile = null;
		
		ArrayList<String> downloadPathFiles = new ArrayList<String>();
		ArrayList<String> downloadRevFiles = new ArrayList<String>();
		
		ArrayList<String> uploadPathFiles = new ArrayList<String>();
		ArrayList<String> uploadRevFiles = new ArrayList<String>();
		
		ArrayList<String> ListOfFiles = new ArrayList<String>();
		ArrayList<String> RevOfFiles = new ArrayList<String>();

		String path = "";
		
		Log.d("GEDropbox", "[DBSync] Updated local save directory: " + dbInst.GetLocalSavePath());
		
		//File pathFile, revFile, changesFile
		ArrayList<String> localPathFiles = dbInst.DBCreateListFromFile(dbInst.GetLocalSavePath() + pathFile);
		ArrayList<String> localRevFiles = dbInst.DBCreateListFromFile(dbInst.GetLocalSavePath() + revFile);
		ArrayList<String> changesFiles = dbInst.DBCreateListFromFile(dbInst.GetLocalSavePath() + changeFile);
		
		//Query the metadata first, try to work out which files need downloading
		try
		{ 				
			Log.d("GEDropbox", "[DBSync] localSaves: " + dbInst.GetLocalSavePath());
			Log.d("GEDropbox", "[DBSync] dropboxSaves: " + dbInst.GetDropboxSavePath());
			
			//Let's go and get the Dropbox
			metadata = dbInst.GetDropbox().metadata(dbInst.GetDropboxSavePath(), 1000, null, true, null); //Send up to max 1000 entries
			
			for(DropboxAPI.Entry e : metadata.contents)
			{
				if(!e.isDir)
				{
					
					// The extension check uses String.equals, so it is case-sensitive; only "cap"
					// counts.
					if(dbInst.DBGetFileExtension(e.path).equals("cap")) //Only grab save files from dropbox
					{
						Log.d("GEDropbox", "[DBSync] Found file: " + e.fileName() + " | With rev: " + e.rev);
						
						//First get basic information set up
						ListOfFiles.add(e.path);
						RevOfFiles.add(e.rev);
						
						//Now we need to grab the file metadata to compare
						localFile = dbInst.DBOpenLocalFile(dbInst.GetLocalSavePath() + e.fileName()); //Returns null if no file is found
						
						// A file missing locally is always downloaded, whatever its revision.
						if(localFile == null) //File does not exist - Was not found..
						{
							downloadPathFiles.add(e.path);
							downloadRevFiles.add(e.rev);
							Log.d("GEDropbox", "[DBSync] " + e.fileName() + " added to download array");
						} else
						{
							//Grab local metadata values and Dropbox Date values
							localDate = new Date(localFile.lastModified());
							dropboxDate = dbInst.DBFormatDropboxDate(e.modified);
							
							Log.d("GEDropbox", "[DBSync] local date: " + localDate.toString() 
									+ " | dropbox date: " + e.modified);
							
							//Now we know the file exists but we may need to mutate its save file depending on
							//if it changed based on path and revision
							
							String prevRev = null;
							
							//Check if path and revision arrays have entries
							if (localPathFiles.size() > 0 && localRevFiles.size() > 0) 
							{ //Both files exist
								Log.d("GEDropbox", "[DBSync] Path and revision exist.");
								for (int i = 0; i < localPathFiles.size(); i++) { //For every file return the revision
									path = localPathFiles.get(i);

									if (path.equals(e.path)) //We found it
									{
										prevRev = localRevFiles.get(i); //Previous rev
										Log.d("GEDropbox", "[DBSync] Found previous revision " + prevRev
												+ " for file " + e.path);
										break;
									}
								}
							}
							
							//Now we check if file is older than dropbox version
							if(localDate.equals(dbInst.DBFormatDropboxDate(e.clientMtime)) == false)
							{
								if(dropboxDate.after(localDate)) //Local file is the older file
								{
									Log.d("GEDropbox", "[DBSync] Local File is older than Dropbox!");
									
									if(prevRev != null) {
										Log.i("GEDropbox", "[DBSync] local rev: " + prevRev + " | db rev: " + e.rev);
									}
									
									// Queued when no rev is stored or the stored rev differs; the
									// engine's compare then keeps the newer copy.
									if(prevRev == null || prevRev.equals(e.rev) == false)
									{
										downloadPathFiles.add(e.path);
										downloadRevFiles.add(e.rev);
									}
										
								} else //Dropbox file is the older file - We could possibly be uploading a changed file
								{	
									Log.d("GEDropbox", "[DBSync] File is newer than dropbox");
									
									boolean bNeedsUploading = false;

									//Check that we still haven't already added it to uploadfiles
									for (int c = 0; c < changesFiles.size(); c++) {
										path = changesFiles.get(c);
										
										Log.i("GEDropbox", "[DBSync] Changefile Name: " + path
												+ " | Meta Name: " + e.fileName());

										//Check the path and filename are actually the same
										if (dbInst.DBGetLastPathComponent(path).equals(e.fileName())) {
											Log.d("GEDropbox", "[DBSync] Found " + dbInst.DBGetLastPathComponent(path)
													+ " - needs uploading");
											
											changesFiles.remove(c); //Remove from changes files
											c--; //Recheck the entry that moved into this index
											
											bNeedsUploading = true;
										}
									}

									if (bNeedsUploading) {
										Log.d("GEDropbox", "[DBSync] Adding file to upload list");
										
										//Add filename = parameter
										uploadPathFiles.add(e.fileName()); 
										uploadRevFiles.add(e.rev);
									}

								}
							}
						}
					}	
					
				}
			}
			
		} catch (DropboxException e) {
			// On failure, nothing is written back and the instance's queues keep their previous
			// values.
			Log.e("GEDropbox", "[DBSync] Failed to retrieve metadata from server - " + e);	
			
			if(dbInst.DBGetConnectionType() == 0) { 
				dbInst.DBNativeSendDropboxEventWMessage(5, "Failed to sync.. No internet connection detected.");
			} else if(dbInst.DBGetConnectionType() == 1) {
				dbInst.DBNativeSendDropboxEventWMessage(5, "Failed to sync.. Mobile data connection too unstable.");
			} else {
				dbInst.DBNativeSendDropboxEventWMessage(5, "Failed to sync.. Your connection may be unstable.");
			}
			
			cancel(true);
			
			dbInst.DBFinishTransfer();
			
			return false;
		}

		dbInst.SetDropboxPaths(downloadPathFiles);
		dbInst.SetDropboxRevs(downloadRevFiles);
		
		dbInst.SetFilesToUpload(uploadPathFiles);
		dbInst.SetRevsToUpload(uploadRevFiles);
		
		//Now write the new metadata to local metadata files
		dbInst.DBWriteArrayToFile(dbInst.GetLocalSavePath() + pathFile, ListOfFiles);
		dbInst.DBWriteArrayToFile(dbInst.GetLocalSavePath() + revFile, RevOfFiles);
		
		// The processed counter starts at 1. The total grows below for local-only files.
		dbInst.SetProcessedFiles(1);
		dbInst.SetProcessFileCount(downloadPathFiles.size() + uploadPathFiles.size());
		
		//For dropbox -> local
		//If transfer state is 2, check local files against dropbox files (To try find new saves)
		if(dbInst.DBNativeGetTransferState() == 2) {
			try
			{
				// listFiles() returns null when the folder is missing or not a directory. The loop
				// then throws the NullPointerException caught below.
				File[] localFiles = new File(dbInst.GetLocalSavePath()).listFiles();
				
				for(File localSave : localFiles)
				{
					//Put local files into an array - Then compare
					String name = localSave.getPath(); //Full name (E:/x360/blah/name.cap)
					
					String sBaseName = dbInst.DBGetLastPathComponent(name); //Last component only (name.cap)
					String extension = dbInst.DBGetFileExtension(name);
					
					boolean bFound = false; //Used to see if we have found the dropbox file when cycling through local
					
					if(extension.equals("cap")) //Only grab .cap files
					{
						for(int i = 0; i < ListOfFiles.size(); i++)
						{
							path = ListOfFiles.get(i);
							
							if(dbInst.DBGetLastPathComponent(path).equals(sBaseName))
								bFound = true;
						}
						
						if(bFound == false) //Cannot find file in Dropbox
						{
							//Add to file array
							dbInst.SetProcessFileCount(dbInst.GetProcessFileCount() + 1); //Add to process count
							dbInst.GetFilesToUpload().add(sBaseName); //Add to the new upload
							// "nil" marks a file with no revision; the upload task turns it into a
							// null rev.
							dbInst.GetRevsToUpload().add("nil");
							
							Log.d("GEDropbox", "[DBSync] Adding " + sBaseName + " to upload list");
						}
					}
				}
				
			} catch (NullPointerException e) {
				Log.e("GEDropbox", "[DBSync] No local files found");
			}
		}
		
		// Entries queued for upload are no longer in this list. A cancelled upload appends its
		// file back.
		dbInst.DBWriteArrayToFile(dbInst.GetLocalSavePath() + changeFile, changesFiles);
		
		//Clear arrays
		localPathFiles.clear();
		localRevFiles.clear();
		changesFiles.clear();
		
		Log.d("GEDropbox", "[DBSync] Sync data is up to date.");
		
		//Check if we have actually got anything to do
		if(dbInst.GetDropboxPaths().size() == 0 && dbInst.GetFilesToUpload().size() == 0)
		{
			dbInst.DBNativeSendDropboxEvent(8);
		}
		//Call natively for the download lists - Should be set ready for this!
		
		dbInst.DBProcessFiles();
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{

	}
}
