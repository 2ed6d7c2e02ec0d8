/*
 * Finger-drawing screen for a project: it loads the project named by the "project-uid" extra,
 * gives the DrawView that project's device frame and restores strokes kept in a retained fragment
 * across recreation. Save reloads the project, shows progress and hands the view to the fragment,
 * whose background task renders the full image and a screen-bounded thumbnail, writes both as PNG
 * and inserts a Content row. onSaved then queues a sync call for that content, sets RESULT_OK and
 * finishes; colour picking and undo act on the view directly.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;
import app.db.dao.ContentCache;
import app.db.dao.ProjectDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.SyncContentCall;
import app.canvas.ImageUrls;
import com.dorvoto.toolbox.StorageUtil;
import app.ui.dialog.ProgressDialogFragment;
import com.dorvoto.ui.widgets.DrawView;

import java.io.File;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class DrawActivity extends BaseActivity {
	private DrawView drawView;
	private ProjectDao projectDao;
	private Project project;
	/**
	 * Keeps the stroke list and the save task across configuration changes; fetched again on each
	 * onCreate.
	 */
	private RetainFragment retain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// find project
		projectDao = getProjectDao();
		String uid = getIntent().getStringExtra("project-uid");
		// The project is used on the next lines without a null check, so the extra must name a
		// stored project.
		project = projectDao.queryForId(uid);

		drawView = (DrawView) findViewById(R.id.draw_view);
		drawView.setDeviceFrame(project.getProps().getDeviceFrame());

		// findOrCreate points the fragment at this instance, so a save that finishes after a
		// rotation reports to the live activity.
		retain = RetainFragment.findOrCreate(this);
		List<DrawView.DrawCommand> drawCommands = retain.getDrawCommands
				();
		// Null on first creation; set when the previous instance saved its strokes in
		// onSaveInstanceState.
		if (drawCommands != null) {
			drawView.setDrawList(drawCommands);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before the activity is torn down, so the recreated instance can read the strokes
		// back.
		retain.setDrawCommands(drawView.getDrawList());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Separate checks rather than a chain; each item id matches at most one, and every case
		// falls through to super.
		if (item.getItemId() == R.id.action_color) {
			ColorPickerDialog dialog = new ColorPickerDialog(this, drawView
					.getColor());
			// Not cancelable, so it closes only through its own controls.
			dialog.setCancelable(false);
			dialog.setOnColorChangedListener(new ColorPickerDialog
					.OnColorChangedListener() {
				@Override
				public void onColorChanged(int color) {
					drawView.setColor(color);
				}
			});
			dialog.show();
		}

		if (item.getItemId() == R.id.action_undo) {
			drawView.undo();
		}

		if (item.getItemId() == R.id.action_save) {
			ProgressDialogFragment progress = new ProgressDialogFragment();
			progress.setMessage(R.string.draw_saving_dialog_msg);
			// The "save-progress" tag is the one onSaved dismisses.
			progress.show(getSupportFragmentManager(), "save-progress");
			// The sync may have saved the project since it was read, and the save stores this copy.
			project = projectDao.reload(project);
			// The view itself is passed in, and the bitmap is rendered from it on the background
			// thread.
			retain.save(drawView, project, this);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_draw, menu);
		return true;
	}

	public void onSaved(Content content) {
		// maybe we're waiting or not.. depends on saved time.
		dismissDialog(getSupportFragmentManager(), "save-progress");
		// A failed save keeps the drawing on screen, so it can be saved again.
		if (content == null) return;
		// Uses the project reloaded just before the save.
		addSyncCall(new SyncContentCall(this, project, content));
		// RESULT_OK is set only after a successful save; leaving through the up button finishes
		// without setting a result.
		setResult(RESULT_OK);
		finish();
	}

	public static class RetainFragment extends Fragment {
		private static final String TAG = "RetainFragment";
		/**
		 * Reset by findOrCreate on every recreate so callbacks reach the current activity.
		 */
		private  DrawActivity activity;
		private List<DrawView.DrawCommand> drawCommands;
		/**
		 * Non-null while a save runs; cleared in onPostExecute.
		 */
		private AsyncTask<Void, Void, Content> saveTask;

		public static RetainFragment findOrCreate(DrawActivity activity) {
			// Find the retained fragment on activity restarts
			FragmentManager fm = activity.getSupportFragmentManager();
			RetainFragment fragment =
					(RetainFragment) fm.findFragmentByTag(TAG);

			// Create the fragment and data the first time
			if (fragment == null) {
				// Add the fragment
				fragment = new RetainFragment();
				fragment.setRetainInstance(true);
				fm.beginTransaction().add(fragment, TAG).commit();
			}

			fragment.activity = activity;
			return fragment;
		}

		public List<DrawView.DrawCommand> getDrawCommands() {
			return drawCommands;
		}

		public void setDrawCommands(List<DrawView.DrawCommand> drawCommands) {
			this.drawCommands = drawCommands;
		}

		public void save(final DrawView drawView, final Project project,
						 final Context context) {
			FlurryAgent.logEvent("Image imported from finger draw");
			// save bitmap
			saveTask = new AsyncTask<Void, Void, Content>() {

				@Override
				protected Content doInBackground(Void... params) {
					// size thumbnail
					Point maxSize = ImageUrls.getScreenSize(context);
					// The thumbnail is bounded by the screen size.
					int thumbW = maxSize.x;
					int thumbH = maxSize.y;

					// create bitmap
					Bitmap bitmap = drawView.createBitmap(true);

					// resize thumb
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// Keeps the aspect ratio: with a 1080x1920 screen, a 2000x1000 bitmap gives a
					// 1080x540 thumbnail, and a 1000x2000 bitmap gives 960x1920.
					if (width > height) {
						thumbH = (int) ((float) (thumbW *  height) / width);
					} else {
						thumbW = (int) ((float) (thumbH *  width) / height);
					}
					Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbW,
							thumbH, true);

					// write bitmap
					String filename = project.name + '_' + System.currentTimeMillis() + ".png";
					// The thumbnail shares the file name with a "th_" prefix; the timestamp keeps
					// the names of separate saves distinct.
					File full = StorageUtil.writeLocalBitmap(context,
							bitmap, filename, Bitmap.CompressFormat.PNG);
					File th_file = StorageUtil.writeLocalBitmap(context, thumb, "th_" + filename, Bitmap
							.CompressFormat.PNG);
					// If either write fails no row is inserted, and the null result reaches
					// onSaved, which keeps the drawing on screen.
					if (full == null || th_file == null) {
						return null;
					}

					// add to db
					DbHelper dbHelper = DbHelper.get(context);
					ContentCache imageDao = dbHelper.getContentDao();
					// The row records the full bitmap's dimensions along with both files.
					Content image = imageDao.createAndInsertNewContent(context, project, filename, bitmap
							.getWidth(), bitmap.getHeight(), th_file, full);
					// Signals the change to observers of the content cache.
					imageDao.notifyChanged();
					// Matches the DbHelper.get above.
					DbHelper.releaseHelper();
					return image;
				}

				@Override
				protected void onPostExecute(Content result) {
					super.onPostExecute(result);
					saveTask = null;
					// Reports through the fragment's current activity field, which findOrCreate
					// keeps up to date.
					activity.onSaved(result);
				}
			};

			saveTask.execute();
		}
	}
}
