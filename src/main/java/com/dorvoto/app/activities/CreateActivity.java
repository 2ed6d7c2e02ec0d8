/*
 * Collects a name, a device frame and an orientation for a new project, then creates it after
 * checking that the name is free. The accept action appears only while the name field is
 * non-empty. Pressing it shows a progress dialog and starts a retained NameCheckFragment, which
 * looks the name up off the main thread and calls onNameChecked. That either shows a name-exists
 * dialog, or creates the project through the DAO, queues a CreateProjectCall and finishes with the
 * new project's uuid. The orientation panel slides open and shut through animateOrientationToggle,
 * which shares the orientation and expansion fields with the label updates.
 */
package com.dorvoto.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvoto.toolbox.AppPreferences;
import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import app.db.dao.ProjectDao;
import app.ui.dialog.AlertDialogFragment;
import app.ui.dialog.ProgressDialogFragment;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.CreateProjectCall;
import com.dorvoto.ui.widgets.RotateableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateActivity extends BaseActivity implements TextWatcher, View.OnFocusChangeListener {

    private DeviceAdapter deviceAdapter;

    private View createInputs, visibleItems, hiddenItems, orientationInput;
    private TextView projectNameInput, currentOrientationText, nextOrientationText;
    private RotateableImageView orientationButton;
    private RecyclerView frameGrid;
    /**
     * Height of the slide-out input panel in pixels; the toggle animation moves views by this
     * amount.
     */
    private float inputHeight;
    /**
     * Orientation the project will be created with; it flips only when the hidden option row is
     * tapped.
     */
    private Orientation orientation = Orientation.PORTRAIT;
    private ValueAnimator orientationAnimator;
    /**
     * Whether the orientation panel is open; flipped as soon as a toggle starts, not when it ends.
     */
    private boolean orientationExpanded;

    /**
     * Does nothing if the panel is already in the wanted state. Cancelling a running animator
     * fires its end listeners, which refresh the labels from the still unchanged orientation. With
     * updateLabels, the orientation flips first and both labels show the new value while the
     * current label slides down; the end listener then sets the next label back to the opposite.
     */
    private void animateOrientationToggle(final boolean expand, final boolean updateLabels) {
        if (expand == orientationExpanded) {
            return;
        }

        orientationExpanded = !orientationExpanded;
        if (orientationAnimator != null) {
            orientationAnimator.cancel();
        }

        if (updateLabels) {
            orientation = getOppositeOrientation();
            updateOrientationLabels(orientation, orientation);
        }

        // The value runs from 0 to 1 when opening and from 1 to 0 when closing. With inputHeight
        // 120 and a value of 0.5, the inputs sit at -60, the visible row at -60 and the button is
        // turned 90 degrees.
        orientationAnimator = ValueAnimator.ofFloat(expand ? 0f : 1f, expand ? 1f : 0f);
        orientationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (Float) animation.getAnimatedValue();
                float translation = inputHeight * value;

                createInputs.setTranslationY(-inputHeight + translation);
                visibleItems.setTranslationY(-translation);
                orientationButton.setImageRotation(value * 180.0f);
                if (updateLabels) {
                    currentOrientationText.setTranslationY(translation);
                }
            }
        });

        orientationAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                updateOrientationLabels(orientation, getOppositeOrientation());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                updateOrientationLabels(orientation, getOppositeOrientation());
            }
        });

        orientationAnimator.setDuration(200);
        orientationAnimator.start();
    }

    /**
     * Only PORTRAIT maps to LANDSCAPE; any other value, including LANDSCAPE, maps to PORTRAIT.
     */
    private Orientation getOppositeOrientation() {
        return orientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The parameters shadow the field, so the labels show what the caller passes, not necessarily
     * the stored orientation.
     */
    private void updateOrientationLabels(Orientation orientation, Orientation nextOrientation) {
        currentOrientationText.setText(orientation == Orientation.LANDSCAPE ? R.string.select_orientation_landscape : R.string.select_orientation_portrait);
        nextOrientationText.setText(nextOrientation == Orientation.LANDSCAPE ? R.string.select_orientation_landscape : R.string.select_orientation_portrait);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Called by NameCheckFragment with the project found under the name, or with null if none was
     * found. Both branches first close the progress dialog that onOptionsItemSelected showed under
     * the same tag.
     */
    public void onNameChecked(Project checkedProject, String name, DeviceFrame frame) {
        dismissDialog(getSupportFragmentManager(), "name-check-progress");

        if (checkedProject != null) {
            // project name already exists, so inform user
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setTitle(R.string.dialog_project_name_exists_title);
            fragment.setMessageRes(R.string.dialog_project_name_exists_msg);
            fragment.show(getSupportFragmentManager(), "dialog-exists");
        } else {
            // Creates the project with the current orientation field, flags creation hints for it,
            // notifies DAO observers and queues a sync call before returning the uuid to the
            // caller.
            final ProjectDao dao = getProjectDao();
            final Project project = dao.createProject(name, frame, orientation);
            AppPreferences.setShowCreateHints(this, project, true);

            dao.notifyChanged();
            addSyncCall(new CreateProjectCall(this, project));

            final Intent data = new Intent();
            data.putExtra("project-uid", project.uuid);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deviceAdapter = new DeviceAdapter(this);
        frameGrid = (RecyclerView) findViewById(R.id.frame_grid);
        inputHeight = getResources().getDimension(R.dimen.create_activity_input_height);

        // The column count comes from an integer resource rather than being fixed in code.
        int gridColumnCount = getResources().getInteger(R.integer.device_grid_columns);
        GridLayoutManager grid = new GridLayoutManager(this, gridColumnCount);
        frameGrid.setLayoutManager(grid);
        frameGrid.setAdapter(deviceAdapter);

        projectNameInput = (TextView) findViewById(R.id.project_name_input);
        projectNameInput.addTextChangedListener(this);
        projectNameInput.setOnFocusChangeListener(this);

        currentOrientationText = (TextView)findViewById(R.id.curr_orientation_text);
        nextOrientationText = (TextView)findViewById(R.id.next_orientation_text);
        currentOrientationText.setText(orientation == Orientation.LANDSCAPE ? R.string.select_orientation_landscape : R.string.select_orientation_portrait);

        createInputs = findViewById(R.id.create_inputs);
        visibleItems = findViewById(R.id.visibile_items);
        View wrapper = findViewById(R.id.input_text_wrapper);
        // Tapping anywhere in the wrapper focuses the name field, and onFocusChange then shows the
        // keyboard.
        wrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                projectNameInput.requestFocus();
            }
        });

        orientationInput = findViewById(R.id.orientation_input);
        // Opens or closes the panel without changing the orientation.
        orientationInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateOrientationToggle(!orientationExpanded, false);
            }
        });
        orientationButton = (RotateableImageView) findViewById(R.id.orientation_button);
        hiddenItems = findViewById(R.id.hidden_items);
        // Choosing the hidden option closes the panel and switches to the other orientation.
        hiddenItems.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateOrientationToggle(false, true);
            }
        });
        // Starts with portrait as the current label and landscape offered, matching the field's
        // default.
        updateOrientationLabels(Orientation.PORTRAIT, Orientation.LANDSCAPE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt after each text change through invalidateOptionsMenu, so accept appears once the
        // field holds any character.
        getMenuInflater().inflate(R.menu.menu_create, menu);

        if (projectNameInput.getText().length() == 0) {
            menu.findItem(R.id.action_accept).setVisible(false);
            menu.findItem(R.id.action_accept).setEnabled(false);
        }

        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Shows the keyboard when the name field gains focus and hides it when focus leaves.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (!hasFocus) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else {
            inputMethodManager.showSoftInput(v, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_accept) {

            // The name is trimmed before the check, and the selected frame is set because the
            // adapter preselects its first device.
            String name = projectNameInput.getText().toString().trim();
            DeviceFrame frame = deviceAdapter.getSelectedDevice();

            // Shown under the tag that onNameChecked dismisses.
            ProgressDialogFragment f = new ProgressDialogFragment();
            f.setMessage(R.string.dialog_project_check_name_message);
            f.show(getSupportFragmentManager(), "name-check-progress");

            // A fresh fragment is made for each press; it attaches itself and runs the lookup.
            NameCheckFragment checkFragment = new NameCheckFragment();
            checkFragment.checkProjectName(getSupportFragmentManager(), name, frame);

            return true;
        }

        // Other items return false so default handling applies; the up button is handled in
        // onSupportNavigateUp.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Recreates the options menu so onCreateOptionsMenu re-evaluates the accept item for the
        // new text.
        invalidateOptionsMenu();
    }

    /**
     * Grid over a fixed list of device frames with one selection, kept as the frame itself and
     * matched by identity when binding.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements
            View.OnClickListener {

        private DeviceFrame selectedDevice;
        /**
         * Drawables are loaded once in addDevice and reused on every bind.
         */
        private Map<DeviceFrame, Drawable> drawables = new HashMap<>();
        private List<DeviceFrame> devices = new ArrayList<>();
        private Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
            // Ids are positions, which stay stable because the list is filled once in the
            // constructor and never changed.
            setHasStableIds(true);

            addDevice(DeviceFrame.NEXUS5, R.drawable.device_nexus);
            addDevice(DeviceFrame.HTC_ONE, R.drawable.htc);
            addDevice(DeviceFrame.IPHONE4S, R.drawable.device_iphone4s);
            addDevice(DeviceFrame.IPHONE5, R.drawable.device_iphone5);
            addDevice(DeviceFrame.IPHONE6, R.drawable.device_iphone6);
            addDevice(DeviceFrame.IPAD, R.drawable.device_ipad);
        }

        private void addDevice(DeviceFrame frame, int resId) {
            // The first device added becomes the default selection, so getSelectedDevice has a
            // value before any tap.
            if(selectedDevice == null) {
                selectedDevice = frame;
            }
            devices.add(frame);
            drawables.put(frame, ContextCompat.getDrawable(context, resId));
        }

        public DeviceFrame getSelectedDevice() {
            return selectedDevice;
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {

            DeviceFrame frame = devices.get(position);
            holder.bind(frame, drawables.get(frame), selectedDevice == frame);
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            View view = LayoutInflater.from(context)
                    .inflate(R.layout.listitem_device_frame, parent, false);
            // The adapter handles clicks on every item; the tapped view's tag, set in bind,
            // identifies its frame.
            view.setOnClickListener(this);

            return new DeviceViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onClick(final View v) {
            // Selects the tapped frame, pops its details container from a quarter to full size
            // with a 600 ms bounce, and rebinds all items so the selected state moves to it.
            selectedDevice = (DeviceFrame) v.getTag();
            final View details = v.findViewById(R.id.details_container);

            ValueAnimator anim = ValueAnimator.ofFloat(0.25f, 1.0f);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    Float value = (Float) animation.getAnimatedValue();
                    details.setScaleY(value);
                    details.setScaleX(value);
                }
            });

            anim.setDuration(600);
            anim.setInterpolator(new BounceInterpolator());
            anim.start();
            notifyDataSetChanged();
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView nameText, sizeText;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            nameText = (TextView) itemView.findViewById(R.id.device_name);
            sizeText = (TextView) itemView.findViewById(R.id.device_size);
        }

        public void bind(DeviceFrame device, Drawable drawable, boolean isSelected) {
            itemView.setSelected(isSelected);
            // The tag is read back by DeviceAdapter.onClick to find the tapped frame.
            itemView.setTag(device);
            imageView.setImageDrawable(drawable);

            nameText.setText(device.getFriendlyNameResId());
            // Shown as width x height; for example, 1080 and 1920 give "1080x1920".
            sizeText.setText(device.getWidth() + "x" + device.getHeight());
        }
    }

    /**
     * Retained so the lookup survives activity recreation; onAttach points it at the current
     * activity for the callback.
     */
    public static class NameCheckFragment extends Fragment {

        private AsyncTask<Void, Void, Project> nameCheckTask;
        private CreateActivity activity;

        public NameCheckFragment() {
            setRetainInstance(true);
        }

        public void checkProjectName(FragmentManager manager, final String name,
                final DeviceFrame frame) {

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, "name-check");
            transaction.commit();
            // Runs the add at once so that onAttach has set activity before doInBackground reads
            // it on the worker thread.
            manager.executePendingTransactions();

            nameCheckTask = new AsyncTask<Void, Void, Project>() {
                @Override
                protected Project doInBackground(Void... params) {
                    long startMillis = System.currentTimeMillis();
                    // A found project means the name is taken; the helper is released right after
                    // the query.
                    Project project = DbHelper.get(activity).getProjectDao().findByName(name);
                    DbHelper.releaseHelper();

                    // make the check take at least 750 ms in total
                    long delta = System.currentTimeMillis() - startMillis;
                    // A query finishing in 200 ms sleeps the remaining 550 ms; one taking 750 ms
                    // or more does not sleep.
                    long ms = 750;
                    if (delta < ms) {
                        SystemClock.sleep(ms - delta);
                    }

                    return project;
                }

                @Override
                protected void onPostExecute(Project result) {
                    super.onPostExecute(result);
                    // Clears the task and hands the result, with the original name and frame, to
                    // the attached activity.
                    nameCheckTask = null;
                    activity.onNameChecked(result, name, frame);
                }
            };
            nameCheckTask.execute();
        }

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);

            // Replaced on each attach, so a retained instance reports to the recreated activity.
            this.activity = (CreateActivity) activity;
        }
    }
}
