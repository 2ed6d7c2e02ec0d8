package com.dorvoto.sync.calls;

import android.content.Context;
import android.net.Uri;

import app.db.dao.ContentCache;
import app.db.dao.ProjectDao;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.EsTokenResponse;
import com.dorvoto.canvas.FileUtil;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.io.File;
import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Uploads a content's local canvas JSON file, posting it when the server has none and overwriting
 * it otherwise.
 */
public class SyncCanvasCall extends SyncCall {

	private Content content;

	public SyncCanvasCall(Context context, Content content) {
		super(context, "canvas-upload-"+content.uuid);
		this.content = content;
	}

	@Override
	public SyncCall coalesceQueued(SyncCall newCall) {
		// Only a call for the same content uuid is merged. This call's listeners and flags move into
		// the new call, which carries the content as it is now, with its server and canvas ids.
		if(newCall.getId().equals(getId())) {
			mergeDefaults(this, newCall, false);
			return newCall;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns true on any 4xx response. The upload flags are cleared so the canvas is not retried,
	 * and the caller stops with false.
	 */
	private boolean failQuietlyOnBadRequest(ContentCache contentDao, ApiRequest.Future<?> future) {
		int code = future.getResponseCode();
		if (code >= 400 && code < 500) {
			//on a client error stop trying to upload the canvas file
			contentDao.clearUploadFlags(content.uuid, ContentBase.UPLOAD_CANVAS);
			contentDao.notifyChanged();  
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false only when the file is confirmed missing or empty. Errors while checking, such
	 * as a malformed URI, count as available.
	 */
	private boolean isLocalFileStillAvailable(DbHelper db, Content content) {
		try {
			File localFile = new File(new URI(content.esCanvasFileUri));
			if (!localFile.exists() || localFile.length() <= 0) {
				//local file is gone or empty: drop the reference to it
				content.esCanvasFileUri = null;
				ContentCache cCache = db.getContentDao();
				String puid = content.getParentUid();
				cCache.updateEntityTracked(puid, content, false);
				db.getContentDao().notifyChanged();
				return false;
			}
		} catch (Exception e) {
			//errors while checking the file are ignored
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Transfer canvas up to the server
	 * @param content - the canvas to be uploaded
	 * @throws InterruptedException 
	 * @throws ExecutionException 
	 */
	private boolean upload(DbHelper dbHelper, RestApi restApi, Content content) throws InterruptedException, ExecutionException {
		ProjectDao pDao = dbHelper.getProjectDao();
		ContentCache cDao = dbHelper.getContentDao();
		Project project = pDao.findByUid(content.getParentUid());

		//only upload if the project and content are on the server and the file still exists on disk
		if (project == null || project.getServerId() <= 0 || content.getServerId() <= 0 || content.esCanvasFileUri == null || !isLocalFileStillAvailable(dbHelper, content)) {
			// The upload flags are left set, so the canvas stays marked for a later upload.
			return true;
		}
		Uri esCanvasUri = Uri.parse(content.esCanvasFileUri);

		ApiRequest.Future<EsTokenResponse> future = restApi.getEaselToken(project, content);
		EsTokenResponse token = null;
		try {
			token = future.get();
		}
		catch (Exception e) {
			if (failQuietlyOnBadRequest(cDao, future)) {
				return false;
			}
			else {
				throw e;
			}
		}


		boolean canvasExistsOnServer = true;
		boolean canvasUptodate;
		boolean newCanvas;

		//See if the canvas exists already
		ApiRequest.Future<Void> headRequest = restApi.serialHeadCanvasJson(token, content);
		try {
			// Errors are ignored here. Only a 404 code means the canvas is missing; any other
			// failure is treated as existing.
			headRequest.get(); 
		}
		catch (Exception e) {
			   //May be 404
	    }

		if (headRequest.getResponseCode() == 404) {
			canvasExistsOnServer = false;
		}
		//an existing canvas gets overwritten, a missing one gets posted
		canvasUptodate = !canvasExistsOnServer;

		File esCanvasFile = new File(esCanvasUri.getPath());
		try {
			JSONObject json = new JSONObject(FileUtil.readFileToString(esCanvasFile));
			JSONObject canvas = json.getJSONObject("canvas");
			//make sure the file carries the content's canvas id
			if (!content.esCanvasId.equals(canvas.opt("id"))) {
				// The id is rewritten in the file before any upload, so the server copy always
				// carries content.esCanvasId.
				canvas.put("id", content.esCanvasId);
				FileUtil.writeFile(esCanvasFile, json.toString());
			}
		}
		catch (Exception e) {
			throw new ExecutionException(e);
		}

		if (!canvasExistsOnServer) {
			try {
				ApiRequest.Future<Void> postRequest = restApi.serialPostCanvasJson(token, content, new File(esCanvasUri.getPath()));
				postRequest.get();
			} 
			catch (Exception ee) {
				// A failed POST falls through to a PUT.
				canvasUptodate = false;
			}
		}

		ApiRequest.Future<Void> putRequest = null;
		if (!canvasUptodate) {
			try {
				putRequest = restApi.serialPutCanvasJson(token, content, new File(esCanvasUri.getPath()));
				putRequest.get();
				newCanvas = false;
			} 
			catch (Exception ee) { 
				// A failed PUT on a canvas the HEAD reported as existing is retried as a POST.
				// After a failed POST plus PUT, the error is rethrown unless it was a 4xx.
				newCanvas = canvasExistsOnServer;
				if (failQuietlyOnBadRequest(cDao, putRequest)) {
					return false;
				}				
				if (!newCanvas) {
					throw ee;
				}
			}
		}
		else {
			newCanvas = false;
		}
	
		if(newCanvas) {
			ApiRequest.Future<Void> postRequest = null;
			try {
				//Create a new one
				postRequest = restApi.serialPostCanvasJson(token, content, new File(esCanvasUri.getPath()));
				postRequest.get();
			} catch (ExecutionException e) {
				if (failQuietlyOnBadRequest(cDao, postRequest)) {
					return false;
				}
				throw e;
			}
		}

		//done with this canvas
		cDao.clearUploadFlags(content.uuid, ContentBase.UPLOAD_CANVAS);
		cDao.notifyChanged();  
		return true;
	}

	@Override
	public void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, ExecutionException {
		upload(dbHelper, restApi, content);
	}
}
