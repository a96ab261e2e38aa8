/*
 * Passes each bytes and total pair the SDK reports straight to the GEDropbox it was built with; a
 * null one makes onProgress throw.
 */
package com.dalranix.drb;

import com.dropbox.client2.ProgressListener;

/**
 * Hands the bytes of the running transfer to the engine.
 */
class DRBProgressListener extends ProgressListener
{
	private GEDropbox drb = null;
	
	public DRBProgressListener(GEDropbox drb)
	{
		this.drb = drb;
	}
	
	@Override
	public void onProgress(long bytes, long total)
	{
		drb.DBNativeSetTransferProgress(bytes, total);
	}
}
