/*
 * Uploads a canvas image, either streaming a local file with progress or asking the server to
 * fetch a remote uri. It counts down the image's upload attempts to decide whether its row is
 * deleted or kept for another try.
 */
package com.dorvoto.sync.calls;

import android.content.Context;
import android.net.Uri;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ImgUploadResponse;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.utils.DbHelper;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class SyncCanvasImageCall extends SyncCall {

	private CanvasImage image;
	
	public SyncCanvasImageCall(Context context, CanvasImage image) {
		super(context, "canvas-image-"+image.uuid);
		this.image = image;
	}

	@Override
	public SyncCall coalesceQueued(SyncCall newCall) {
		if(newCall.getId().equals(this.getId())) {
			// The other call's listeners and flags move into this one, which is returned; calls
			// for different images are not combined.
			mergeDefaults(newCall, this, false);
			return this;
		}
		else {
			return null;
		}
	}

	@Override
	public void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, ExecutionException {
		Uri imageUri = Uri.parse(image.original);
		boolean uploaded = false;
		try {
			ApiRequest.Future<ImgUploadResponse> future = null; 
			// Only file uris are read locally; any other scheme is handed to the server.
			if ("file".equals(imageUri.getScheme())) {
				RestApi.ProgressListener progress = new RestApi.ProgressListener() {
					@Override
					public void onUpdate(long percent) {
						setProgress(percent);
					}
				};
				
				//upload file
				future = restApi.uploadLocalEaselImage(new File(imageUri.getPath()), image.uuid, progress);
			}
			else {
				//tell server to obtain file
				future = restApi.uploadRemoteEaselImage(imageUri, image.uuid);
			}
			future.get(); 
			uploaded = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Example: with 2 attempts, a failure rethrows and the row is kept with 1 attempt
			// left; with 1 attempt, a failure rethrows and the row is deleted.
			if (image.uploadAttempts > 0) 
				throw e;
		} 
		finally {
			//every run uses up an attempt. the image is deleted once uploaded or out of attempts,
			//otherwise it is kept for another try
			if (--image.uploadAttempts == 0 || uploaded)
				dbHelper.getCanvasImgDao().delete(image);
			else 
				dbHelper.getCanvasImgDao().update(image);
		}
	}
}
