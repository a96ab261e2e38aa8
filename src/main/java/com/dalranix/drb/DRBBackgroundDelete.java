/*
 * Deletes one Dropbox file on a background thread, using the path in the static filename field and
 * the Dropbox client of the passed GEDropbox; the Boolean result is returned but onPostExecute
 * does nothing with it.
 */
package com.dalranix.drb;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.exception.DropboxException;

class DRBBackgroundDelete extends AsyncTask<GEDropbox,Void,Boolean>
{	
	/**
	 * Shared by all instances, so it must be set before execute() is called.
	 */
	static String filename = "";
	
	@Override
	protected Boolean doInBackground(GEDropbox... DropboxInstance)
	{	
		//Check DropboxInstance first
		GEDropbox dbInst = DropboxInstance[0];
		
		if(dbInst == null) throw new NullPointerException("Instance of GEDropbox is null");
		
		//If it exists then carry on - Try deleting the file
		try
		{ Log.d("GEDropbox", "[DBDelete] Deleting " + dbInst.DBGetLastPathComponent(filename) + " from dropbox");
			dbInst.GetDropbox().delete(filename);
		} catch (DropboxException e) {
			Log.e("GEDropbox", "[DBDelete] Failed to delete file: " + e);
			return false;
		}

		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{

	}
}
