/*
 * Runs a combined sync. It first pushes every project with unsynced local changes through a
 * sync-merge and stores the server's versions, then gets canvas ids for content still lacking one.
 * After that it downloads the pending refreshes, with a full project list fetched before any
 * single project. Coalesced calls merge their refreshes into a shared PendingRefreshes set, and
 * the current request future is kept so a cancel can abort it.
 */
package com.dorvoto.sync.calls;

import android.content.Context;
import android.content.Intent;

import app.db.dao.ChangeSet;
import app.db.dao.ContentCache;
import app.db.dao.ProjectDao;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.app.activities.DialogActivity;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class SyncAllDataCall extends SyncCall
{
	private Context context;

	private ApiRequest.Future<?> requestFuture;

	/**
	 * Pending holds at most one project id plus the FULL_REFRESH marker. Completed grows for the
	 * life of the call and makes addRefresh ignore ids already done.
	 */
	private static class PendingRefreshes {
		private Set<Long> pending = new HashSet<Long>();
		private Set<Long> completed = new HashSet<Long>();
		private synchronized void addRefresh(long i) {
			if (completed.contains(i))
				return;
			if (i == FULL_REFRESH) {
				pending.add(FULL_REFRESH);
			}
			else {
				// Adding a project id drops any other project id, so pending {FULL, 5} plus 7
				// becomes {FULL, 7}.
				for (Iterator<Long> iterator = pending.iterator(); iterator.hasNext();) {
					long next = iterator.next();
					if (next != FULL_REFRESH) {
						iterator.remove();
					}
				}
				//only keep a single project refresh besides a full refresh
				pending.add(i);
			}
		}
		private boolean hasProjectRefresh() {
			for (Long l : pending) {
				if (l != FULL_REFRESH)
					return true;
			}
			return false;
		}
		/**
		 * Returns -1 when nothing is pending, which ends the loop in runSync.
		 */
		public synchronized long  getNext() {
			if (pending.contains(FULL_REFRESH))
				return FULL_REFRESH;
			else {
				if (pending.size() > 0)
					return pending.iterator().next();
				else
					return -1;
			}
		}

		/**
		 * A full refresh is always taken unless already completed. Project ids from r are taken
		 * only when merge is true or no project refresh is pending here. Example: here {FULL, 5},
		 * r {7}: merge false keeps {FULL, 5}, merge true gives {FULL, 7}.
		 */
		public synchronized void merge(PendingRefreshes r, boolean merge) {			
			for (Long i : r.pending) {
				if (i == FULL_REFRESH || merge || !hasProjectRefresh())
					addRefresh(i);
			}
		}
		/**
		 * Recording the id in completed stops later adds or merges from queuing it again.
		 */
		public synchronized void setRefreshCompleted(long i) {
			completed.add(i);
			pending.remove(i);
		}
		@Override
		public String toString() {
			return pending.toString();
		}
	}

	private PendingRefreshes refreshes = new PendingRefreshes();	

	private static long FULL_REFRESH = Long.MIN_VALUE;
	
	/**
	 * Queues no refresh and keeps the base class's write-call default, so only dirty projects get
	 * pushed.
	 */
	public static SyncAllDataCall createSync(Context context) {
		return new SyncAllDataCall(context);
	}

	public static SyncAllDataCall createSyncFullRefresh(User user, Context context) {
		return new SyncAllDataCall(context, FULL_REFRESH, syncRequired(user, context));
	}

	public static SyncAllDataCall createProjectRefresh(Context context, long localProjectId) {
		return new SyncAllDataCall(context, localProjectId, false);
	}

	public static SyncAllDataCall createFullRefresh(Context context) {
		return new SyncAllDataCall(context, FULL_REFRESH, false);
	}

	public static boolean syncRequired(User user, Context context) {
		return syncRequired(user, context, SyncService.getInstance(context));
	}
	
	/**
	 * True when the service has writes pending, or when a user is given and any of the
	 * modified-data, image, uploading, canvas-image or app-icon lists is non-empty. With a null
	 * user only the service is checked.
	 */
	public static boolean syncRequired(User user, Context context, SyncService service) {
		boolean syncRequired = false;
		DbHelper dbHelper = DbHelper.get(context);
		
		//required if writes are pending or a user has local changes or files waiting for upload
		syncRequired =
			service.hasWritesPending() ||
			(user != null &&
					(dbHelper.getModDataDao().count() > 0 ||
					 dbHelper.getContentDao().listAllImages().size() > 0 ||
					 dbHelper.getContentDao().listUploading().size() > 0 ||
					 dbHelper.getCanvasImgDao().listAll().size() > 0 ||
					 dbHelper.getAppIconDao().listAllIcons().size() > 0));
		
		DbHelper.releaseHelper();
		return syncRequired;
	}
	protected SyncAllDataCall(Context context) {
		super(context, "full-content");
		this.context = context;
		setTriggerFileUploads(true);
	}

	private SyncAllDataCall(Context context, long newProjectId, boolean hasPendingUpdates) {
		super(context, "full-content");
		this.context = context.getApplicationContext();

		refreshes.addRefresh(newProjectId);
		
		// Even with pending updates, the call is a write call only when modified-data rows exist;
		// uploads are triggered in both cases.
		if (hasPendingUpdates) {
			DbHelper dbhelper = DbHelper.get(context);
			boolean iswritecall = dbhelper.getModDataDao().count()>0;
			DbHelper.releaseHelper();
			setIsWriteCall(iswritecall);
			setTriggerFileUploads(true);
		} 
		else {
			setIsWriteCall(false);
			setTriggerFileUploads(false);			
		}
	}
	
	public final void cleanSoftDeletes(DbHelper dbHelper) {
		dbHelper.getProjectDao().purgeDeleted();
		dbHelper.getPropertyDao().purgeDeleted();
		dbHelper.getContentDao().purgeDeleted();
		dbHelper.getHotSpotDao().purgeDeleted();
	}

	@Override
	public SyncCall coalesceQueued(SyncCall qc) {
		if (qc == this) {
			return this;
		}
		else if (qc.getId().equals(getId())) {
			SyncAllDataCall call = (SyncAllDataCall) qc;		
			// A queued write call wins: this call's refreshes join it without displacing its
			// project refresh, and this call's listeners and flags move over, marked as taking
			// over a cancelled runner.
			if (qc.isWriteCall()) {
				//favour queued call
				call.mergeRefreshIds(refreshes, false);
				mergeDefaults(this, call, true);
				return qc;
			}
			else {
				//favour new call
				mergeRefreshIds(call.refreshes, true);
				// Otherwise the queued refreshes replace this call's project refresh, and the
				// queued call's listeners and flags move into this call, which is returned.
				mergeDefaults(call, this, false);
				return this;
			}
		} 
		else if (qc instanceof SyncEntityCall) {
			// An entity call is absorbed: its listeners and flags move here and this call is
			// returned in its place.
			mergeDefaults(qc, this, true);
			return this;
		} 
		else {
			return null;
		}
	}

	public void mergeRefreshIds(PendingRefreshes newRefreshes, boolean removePriorUpdates) {
		refreshes.merge(newRefreshes, removePriorUpdates);
	}

	@Override
	public void onCancel() {
		super.onCancel();
		if(requestFuture != null) {
			requestFuture.cancel(true);
		}
	}
	 
	@Override
	public void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, ExecutionException {
		UnsyncedTree unsyncedTree = new UnsyncedTree(context);
		if (!unsyncedTree.isEmpty()) {
			Project[] projects = unsyncedTree.getDirtyList().toArray(new Project[0]);

			// Setting 100 units per project makes the synced units equal the project count times
			// the percent; for example, 3 projects at 50% give 150 of 300.
			setUnitsToSync(projects.length * 100);
			setProgress(0);
			requestFuture = restApi.syncMergeProjects(projects); 
			Project[] newProjects = (Project[]) requestFuture.get();

			//mark the returned projects as refreshed, even if the call was cancelled
			for (Entity e : newProjects) {
				// This runs before the cancel check, so refreshes for these server ids are dropped
				// even when the results are not saved.
				refreshes.setRefreshCompleted(e.getServerId());
			}
			ProjectDao pDao = dbHelper.getProjectDao();
			ContentCache cDao = dbHelper.getContentDao();

			if (!this.isCanceled()) {
				for (int i = 0; i < newProjects.length; ++i) {
					pDao.diffEntity(false, false, null, newProjects[i]).applyAsync();
					// Integer math: with 3 projects the step is 80/3 = 26, giving 0, 26 and 52,
					// then a jump to 90 after the purge.
					setProgress((100-20) / newProjects.length * i); //1st 80% for sync-merge
				}

				//clear soft-deleted entities
				cleanSoftDeletes(dbHelper);
				setProgress(100-10); 
			}

			//get canvas ids for the content still waiting for one
			Collection<Content> contentList = new ArrayList<Content>();
			if (!this.isCanceled()) {
				// Each content is reloaded and paired with its parent project by uid. A failure to
				// get a canvas id throws and ends the run before any content is saved.
				for (Content content : unsyncedTree.getContentRequiringEsCanvasId()) {
					content = cDao.reload(content);
					contentList.add(setContentCanvasId(restApi, pDao.findByUid(content.getParentUid()), content));
				}
			}
			
			if (!this.isCanceled()) {
				for (Content i : contentList) {
					cDao.saveEntity(i);
				}
			}
		}

		// Each pass completes one id, so a full refresh runs before the single project refresh.
		while (true) {
			//get all refreshes. pick next pending project to download (full refresh first)
			long id = refreshes.getNext();
			if (id == -1 || isCanceled()) {
				break;
			}
			ChangeSet<Project> set = null;
			if (id == FULL_REFRESH) {
				requestFuture = restApi.serialGetAllProjects();
				Project[] projects = (Project[]) requestFuture.get();
				if (!isCanceled()) {
					// Cancelling after the full list arrives returns at once, while cancelling
					// after a project fetch breaks out and still sets progress to 100.
					set = dbHelper.getProjectDao().diffCollection(true, false, Arrays.asList(projects), ProjectDao.myProjectsOnly);
				}
				else {
					return;
				}
			}
			else {
				requestFuture = restApi.serialGetProjectDetail(id);
				Project proj = (Project) requestFuture.get();
				if (!isCanceled()) {
					set = dbHelper.getProjectDao().diffEntity(true, true, null, proj);
				}
				else {
					break;
				}
			}
			set.applyAsync();
			// Synced projects the server no longer lists were deleted on another device.
			if (id == FULL_REFRESH && set.deletesSynced()) {
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
				// context such as this one.
				context.getApplicationContext().startActivity(new Intent(context, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			// Removing the id lets getNext move on; without this step the loop would fetch the
			// same id forever.
			refreshes.setRefreshCompleted(id);
		} 
		setProgress(100); //force to 100%
	}

	/**
	 * Asks the server to create a canvas id; if that fails, the server's current copy of the
	 * content is fetched instead. A missing esCanvasId throws either way, which fails the run. The
	 * result takes the project as parent and keeps the local seq.
	 */
	private Content setContentCanvasId(RestApi restApi, Project projectToPutCanvasTo, Content content) throws InterruptedException, ExecutionException {
		Content newContent;
		try {
			//init server to create new canvas
			newContent = restApi.serialInitEsCanvasId(content, projectToPutCanvasTo).get();
		} catch (ExecutionException e) {
			//fall back to the content as it is on the server
			newContent = restApi.serialGetContent(projectToPutCanvasTo, content.id).get();
		}

		if (newContent.esCanvasId == null) {
			throw new ExecutionException(new IllegalStateException("unable to get canvas id"));
		}
		else {
			newContent.setParent(projectToPutCanvasTo);
			newContent.seq = content.seq; //preserve order
			return newContent;
		}
	}
}
