/*
 * Runs the canvas editor screen: it obtains a document, lets the user edit the selected element
 * through a tool menu and sub-tools, imports images, and saves the result. A retained fragment
 * owns loading and saving. It restores an autosaved temp file, builds a blank document from a
 * "newdoc" Uri, or loads JSON in the background through the static configuration, then hands the
 * document to onLoad. Tool buttons arrive in onActivateTool, which configures one of the shared
 * sub-tool views. Each sub-tool reports back to a listener class that writes the value onto
 * whatever element the canvas view has activated at that moment. Results from other activities
 * come back through onActivityResult by request code. Saving renders a PNG, a thumbnail copy and
 * JSON off the main thread, then finishes the activity with those locations.
 */
package com.dorvoto.canvas;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvoto.canvas.elements.CanvasBorderElement;
import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.elements.ElementFactory;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.PathSegment;
import com.dorvoto.canvas.view.CanvasView;
import com.dorvoto.canvas.view.RelativeTouchInterceptor;
import com.dorvoto.canvas.view.SubToolAlign;
import com.dorvoto.canvas.view.SubToolColor;
import com.dorvoto.canvas.view.SubToolDraw;
import com.dorvoto.canvas.view.SubToolSlider;
import com.dorvoto.canvas.view.ToolListener;
import com.dorvoto.canvas.view.ToolMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class CanvasActivity extends android.support.v7.app.AppCompatActivity implements CanvasView.CanvasListener, ToolMenu.OnToolButtonListener, SubToolColor.OnShowPickerListener, ToolMenu.TextBinder, RelativeTouchInterceptor.OnTouchInterceptListener, View.OnClickListener {

    /**
     * Extra keys for the result intent that SaveTask builds on a successful save; the first three
     * carry Uris for the rendered PNG, the thumbnail and the JSON, and IMPORTED_IMAGES carries the
     * imported-image list.
     */
    public static final String IMAGE_SAVE_LOCATION = "com.dorvoto.IMAGE_SAVE_LOCATION";
    public static final String THUMB_SAVE_LOCATION = "com.dorvoto.THUMB_SAVE_LOCATION";
    public static final String JSON_SAVE_LOCATION = "com.dorvoto.JSON_SAVE_LOCATION";
    public static final String IMPORTED_IMAGES = "com.dorvoto.IMAGES_IMPORTED";

    /**
     * Must be set through setConfiguration before onCreate runs, because onCreate and the loader
     * call it without a null check; only onStart and onStop guard against null.
     */
    public static Configuration configuration;
    /**
     * Found by the tag "data" or created in onCreate; because it is retained, the loaded document
     * and any running load survive activity recreation.
     */
    private RetainedFragment dataFragment;
    private FragmentManager fragMan;

    private CanvasView canvasView;
    private ToolMenu toolMenu;
    private SubToolSlider sliderTool;
    private SubToolColor colorTool;
    private SubToolAlign alignTool;
    private ElementFactory factory;
    /**
     * Set by onLoad and null until a document has loaded; insertNewElement adds to it directly.
     */
    private CanvasDocument document;

    private String placeHolderText;
    private View navBar;

    private RelativeTouchInterceptor touchInterceptor;

    /**
     * launchGalleryPicker checks only the first entry, but passes the whole array to
     * requestPermissions.
     */
    public String[] STORAGE_PERMISSION = {
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * One entry per image import, holding its UUID, source string and resolved destination; it is
     * kept across recreation through onSaveInstanceState and returned in the result intent when
     * the save succeeds.
     */
    private ArrayList<ImportedImage> imported = new ArrayList<>();
    private SubToolDraw subToolDraw;
    private RelativeLayout toolPane;

    public static void setConfiguration(Configuration c) {
        configuration = c;
    }

    /**
     * Clears the activation first so the canvas never keeps a removed element selected. The target
     * must have a parent, since getParent() is dereferenced without a check.
     */
    private void deleteElement(CanvasElement target) {
        if (canvasView.getActivated() == target) {
            canvasView.setActivated(null); //Deactivate if it's the current target
        }

        CanvasElement parent = target.getParent();
        parent.removeChild(target);

        // Runs after the removal, so the parent's children are invalidated as the reduced set.
        parent.invalidateChildren();
    }

    /**
     * Reorders the child of the first ancestor that is not a ghost group. Example: element E in
     * ghost group G in document D gives parent=G; G has a parent and is a ghost, so lastParent=G
     * and parent=D; D has no parent, so the loop stops and D.moveOrder(G, zUp) moves the whole
     * ghost group. If E's parent is a real group, the loop never runs and E moves within that
     * group.
     */
    private void changeZIndex(CanvasElement target, boolean zUp) {
        CanvasElement parent = target.getParent();
        CanvasElement lastParent = target;

        //If we have a parent, exit when there is no grandparent
        //or when the parent is not a ghost group.
        //This ensures when selecting children in multiple groups (not ghosts)
        //we target the first group directly containing the element.
        while (parent.getParent() != null && DocumentUtil.isGhostGroup(parent)) {
            lastParent = parent;
            parent = parent.getParent();
        }

        // moveOrder reports false when the node cannot move further in that direction, which the
        // user sees as a top or bottom toast.
        if (!parent.moveOrder(lastParent, zUp)) {
            showToast(zUp ? R.string.toast_zindex_at_top : R.string.toast_zindex_at_bottom);
        }
    }

    /**
     * One colorTool is shared by every colour action; the tool tag set here is what OnColorResult
     * uses to decide that the picked colour becomes the fill.
     */
    private void showFillColor(CanvasElement target) {
        colorTool.setTool(ToolMenu.Tool.FILL_COLOR);
        colorTool.setTitle(R.string.color_fill_label);
        colorTool.setValues(target.getArgbFillColor());
        showSubTool(colorTool);
    }

    /**
     * The slider view is shared as well. BORDER_WIDTH makes OnSliderResult apply the value as the
     * stroke width, within the 0 to 100 range given here.
     */
    private void showBorderWidthSlider(CanvasElement target) {
        float width = target.getStrokeWidth();

        sliderTool.setTool(ToolMenu.Tool.BORDER_WIDTH);
        sliderTool.setTitle(R.string.slider_title_borderwidth);
        sliderTool.setValues(0, 100, width, R.string.slider_label_borderwidth);
        showSubTool(sliderTool);
    }

    private void showOpacitySlider(CanvasElement target) {
        // The range 0 to 255 matches the integer opacity, and OnSliderResult truncates the float
        // back with intValue(). Where the other sliders pass a label string id, this one passes
        // -1.
        int opacity = target.getOpacity();

        sliderTool.setTool(ToolMenu.Tool.OPACITY);
        sliderTool.setTitle(R.string.slider_title_opacity);
        sliderTool.setValues(0, 255, opacity, -1);
        showSubTool(sliderTool);
    }

    private void showPathWidthSlider(CanvasElement target) {
        float width = target.getStrokeWidth();

        sliderTool.setTool(ToolMenu.Tool.PATH_WIDTH);
        sliderTool.setTitle(R.string.slider_title_pathwidth);
        sliderTool.setValues(0, 100, width, R.string.slider_label_pathwidth);
        showSubTool(sliderTool);
    }

    /**
     * Starts the slider at the smaller of the two radii. OnSliderResult writes one value to both,
     * so radii of 12 and 20 start the slider at 12, and moving it to 15 makes both 15. Elements
     * that are not border elements show nothing.
     */
    private void showBorderRadiusSlider(CanvasElement target) {
        CanvasBorderElement border = safeCast(target, CanvasBorderElement.class);
        if (border != null) {
            float jointX = border.getBorderRadiusX();
            float jointY = border.getBorderRadiusY();
            float smallest = Math.min(jointX, jointY);

            sliderTool.setTool(ToolMenu.Tool.BORDER_RADIUS);
            sliderTool.setTitle(R.string.slider_title_borderradius);
            sliderTool.setValues(0, 100, smallest, R.string.slider_label_borderradius);
            showSubTool(sliderTool);
        }
    }

    /**
     * The range starts at 1, unlike the other sliders, so a zero font size cannot be chosen here.
     */
    private void showFontSizeSlider(CanvasElement target) {
        CanvasText textElement = safeCast(target, CanvasText.class);
        if (textElement != null) {
            float size = textElement.getFontSize();

            sliderTool.setTool(ToolMenu.Tool.FONT_SIZE);
            sliderTool.setTitle(R.string.slider_title_fontsize);
            sliderTool.setValues(1, 100, size, R.string.slider_label_fontsize);
            showSubTool(sliderTool);
        }
    }

    private void showLineSpacingSlider(CanvasElement target) {
        CanvasText textElement = safeCast(target, CanvasText.class);
        if (textElement != null) {
            float size = textElement.getLineHeight();

            sliderTool.setTool(ToolMenu.Tool.LINE_HEIGHT);
            sliderTool.setTitle(R.string.slider_title_linespacing);
            sliderTool.setValues(0, 100, size, R.string.slider_label_linespacing);
            showSubTool(sliderTool);
        }
    }

    /**
     * Request code 10004 is matched in onActivityResult, where the returned "text" extra replaces
     * the text of the element activated at that time.
     */
    private void showEditText(String originalString) {
        Intent i = new Intent(this, EditTextActivity.class);
        i.putExtra("text", originalString);
        startActivityForResult(i, 10004);
    }

    /**
     * Request code 10003 comes back with a "font-id" extra that is applied to the activated text
     * element.
     */
    private void showTypefacePicker() {
        Intent i = new Intent(this, TypefaceActivity.class);
        startActivityForResult(i, 10003);
    }

    private void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    private void showStrokeColor(CanvasElement target) {
        colorTool.setTool(ToolMenu.Tool.BORDER_COLOR);
        colorTool.setTitle(R.string.color_stroke_label);
        colorTool.setValues(target.getArgbStrokeColor());
        showSubTool(colorTool);
    }

    /**
     * Path colour is stored as the stroke colour, the same property BORDER_COLOR edits; only the
     * title and the tool tag differ.
     */
    private void showPathColor(CanvasElement target) {
        colorTool.setTool(ToolMenu.Tool.PATH_COLOR);
        colorTool.setTitle(R.string.color_path_label);
        colorTool.setValues(target.getArgbStrokeColor());
        showSubTool(colorTool);
    }

    /**
     * Only text elements get the alignment tool; the current alignment seeds its initial state.
     */
    private void showTextAlign(CanvasElement target) {
        CanvasText textElement = safeCast(target, CanvasText.class);
        if (textElement != null) {
            alignTool.setTool(ToolMenu.Tool.TEXT_ALIGN);
            alignTool.setInitialValue(textElement.getTextAlign());
            alignTool.setTitle(R.string.align_title_text);
            showSubTool(alignTool);
        }
    }

    private void showTextColor(CanvasElement target) {
        CanvasText textElement = safeCast(target, CanvasText.class);
        if (textElement != null) {
            colorTool.setTool(ToolMenu.Tool.TEXT_COLOR);
            colorTool.setTitle(R.string.color_fill_label);
            colorTool.setValues(textElement.getArgbTextColor());
            showSubTool(colorTool);
        }
    }

    /**
     * Hides everything, then either shows v alone with the main menu hidden, or, for null, brings
     * the main menu back and rebinds it to the current activation. Result listeners pass null when
     * a sub-tool finishes, which returns the user to the menu.
     */
    private void showSubTool(View v) {
        hideAllTools(); //First, hide every tool.

        if (v != null) {
            toolMenu.setVisibility(View.INVISIBLE);
            v.setVisibility(View.VISIBLE); //Only update if not null (showing an item)
        }
        else {
            toolMenu.setVisibility(View.VISIBLE); //Set visible but for a different target
            toolMenu.setCanvasContext(canvasView.getActivated());
        }
    }

    /**
     * Hides all submenus, ready to switch or hide.
     */
    private void hideAllTools() {
        subToolDraw.setVisibility(View.INVISIBLE);
        colorTool.setVisibility(View.INVISIBLE);
        alignTool.setVisibility(View.INVISIBLE);
        sliderTool.setVisibility(View.INVISIBLE);
        toolMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds the element at the top level of the document. When zoom is set it is centred. Example:
     * an 800x1200 document and 200x200 bounds give a post-translation of (300, 500), added on top
     * of the element's existing matrix. The new element is then activated.
     */
    private void insertNewElement(CanvasElement element, boolean zoom) {
        document.addChild(element);
        document.invalidateChildren();

        if (zoom) {
            //Reposition to document centre.
            Bounds boundingBox = element.getOoMinimalBounds();
            Matrix m = new Matrix(element.getMatrix());
            m.postTranslate(document.width() / 2.0F - boundingBox.width() / 2.0F, document.height() / 2.0F - boundingBox.height() / 2.0F);
            element.setMatrix(m);
        }
        canvasView.setActivated(element);
    }

    /**
     * Non-cancelable spinner shown under the tag "save-dialog" while SaveTask runs, so the user
     * cannot dismiss it during the save.
     */
    public static class ProgressDialogFragment extends android.support.v4.app.DialogFragment {
        @Override
        public void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
            setCancelable(false);
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
            dialog.setMessage("Saving Canvas");
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return dialog;
        }
    }

    private void showDialog(android.support.v4.app.DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Removes the dialog with commitAllowingStateLoss so the removal does not throw if the save
     * result arrives after the activity state was saved. The removal is skipped once the activity
     * is finishing.
     */
    private void hideDialog(String tag) {
        Fragment dialog = fragMan.findFragmentByTag(tag);
        if (!isFinishing()) {
            FragmentTransaction fragTrans = fragMan.beginTransaction();
            fragTrans.remove(dialog);
            fragTrans.commitAllowingStateLoss();
        }
    }
    
    /**
     * Finishes only when the save succeeded; otherwise the user is told and stays on the canvas.
     */
    private void onSaveComplete(boolean success) {
        // Takes down the spinner shown in onClick before deciding whether to finish.
        hideDialog("save-dialog");
        if (success) {
            finish();
        }
        else {
            Toast.makeText(this, "Saving Canvas failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The order matters: fonts and the factory come first, then views and listeners, then the
     * menu. The data fragment is found or created after that, and initLoad runs last because
     * onLoad needs canvasView and the views to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canvas);

        TtfFont.initAll(this); //Set up the fonts...

        //Set compatibility mechanisms
        fragMan = getSupportFragmentManager();

        //Set and initialise factories
        factory = new PlexiElementFactory(this);

        //Find Views...
        View closeBtn = findViewById(R.id.navBarClose);
        View saveBtn = findViewById(R.id.navBarTick);
        View prevBtn = findViewById(R.id.navBarPreview);
        View retryBtn = findViewById(R.id.retryLoad);

        closeBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        prevBtn.setOnClickListener(this);
        retryBtn.setOnClickListener(this);

        navBar = findViewById(R.id.navBar);

        touchInterceptor = (RelativeTouchInterceptor) findViewById(R.id.touch_interceptor);
        toolPane = (RelativeLayout) findViewById(R.id.toolPane);

        canvasView = (CanvasView) findViewById(R.id.canvasView);
        // Needs configuration to be non-null at this point.
        canvasView.setRotationEnabled(configuration.allowRotation());

        toolMenu = (ToolMenu) findViewById(R.id.toolmenu);

        sliderTool = (SubToolSlider) findViewById(R.id.sliderTool);
        sliderTool.setToolListener(new OnSliderResult());

        colorTool = (SubToolColor) findViewById(R.id.colorTool);
        colorTool.setToolListener(new OnColorResult());
        colorTool.setOnShowPickerListener(this);

        alignTool = (SubToolAlign) findViewById(R.id.alignTool);
        alignTool.setToolListener(new OnAlignResult());

        subToolDraw = (SubToolDraw)findViewById(R.id.freeDrawOverlay);
        subToolDraw.setToolListener(new OnPathDataResult());

        toolMenu.setOnToolButtonListener(this);
        toolMenu.setTextBinder(this);

        //Set up Main Toolbar
        toolMenu.add(ToolMenu.Tool.NEW_TEXT, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_RECT, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_OVAL, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_RASTER, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_PATH, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.DELETE, Filters.ALL_ELEMENTS);
        toolMenu.add(ToolMenu.Tool.IMG_REPLACE, Filters.IMAGE);
        toolMenu.add(ToolMenu.Tool.PATH_WIDTH, Filters.LINED_PATHS);
        toolMenu.add(ToolMenu.Tool.PATH_COLOR, Filters.LINED_PATHS);
        toolMenu.add(ToolMenu.Tool.FILL_COLOR, Filters.SHAPES, Filters.FILLED_PATHS);
        toolMenu.add(ToolMenu.Tool.TEXT_COLOR, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.BORDER_RADIUS, Filters.RECTANGLE, Filters.IMAGE);
        toolMenu.add(ToolMenu.Tool.OPACITY, Filters.LEAVES);
        toolMenu.add(ToolMenu.Tool.FONT_OPTIONS, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.TEXT_ALIGN, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.LINE_HEIGHT, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.BORDER_OPTIONS, Filters.IMAGE, Filters.SHAPES, Filters.FILLED_PATHS);
        toolMenu.add(ToolMenu.Tool.ZINDEX_UP, Filters.ALL_ELEMENTS);
        toolMenu.add(ToolMenu.Tool.ZINDEX_DOWN, Filters.ALL_ELEMENTS);

        // Sub-items are added under their parent items. onActivateTool receives the parent tool,
        // which lets IMG_GALLERY and the stock-image tools choose between creating a new raster
        // and replacing the selected one.
        ToolMenu.Item borderMenu = toolMenu.getMenu(ToolMenu.Tool.BORDER_OPTIONS);
        ToolMenu.Item imgAddMenu = toolMenu.getMenu(ToolMenu.Tool.NEW_RASTER);
        ToolMenu.Item imgReplaceMenu = toolMenu.getMenu(ToolMenu.Tool.IMG_REPLACE);
        ToolMenu.Item fontMenu = toolMenu.getMenu(ToolMenu.Tool.FONT_OPTIONS);

        imgAddMenu.add(ToolMenu.Tool.IMG_GALLERY, R.string.add_image_gallery, R.drawable.bg_roundrect_blue_states);
        imgAddMenu.add(ToolMenu.Tool.IMG_ICON_FINDER, R.string.add_image_iconfinder, R.drawable.bg_roundrect_orange_states);

        imgReplaceMenu.add(ToolMenu.Tool.IMG_GALLERY, R.string.add_image_gallery, R.drawable.bg_roundrect_blue_states);
        imgReplaceMenu.add(ToolMenu.Tool.IMG_UNSPLASH, R.string.add_image_unsplash, R.drawable.bg_roundrect_purple_states);
        imgReplaceMenu.add(ToolMenu.Tool.IMG_ICON_FINDER, R.string.add_image_iconfinder, R.drawable.bg_roundrect_orange_states);
        imgReplaceMenu.add(ToolMenu.Tool.IMG_RANDOM_USER, R.string.add_image_randomuser, R.drawable.bg_roundrect_green_states);

        fontMenu.add(ToolMenu.Tool.FONT_TYPEFACE, R.drawable.bg_roundrect_blue_states);
        fontMenu.add(ToolMenu.Tool.FONT_SIZE, R.drawable.bg_roundrect_blue_states);

        borderMenu.add(ToolMenu.Tool.BORDER_COLOR, R.string.button_border_colour, R.drawable.bg_roundrect_blue_states);
        borderMenu.add(ToolMenu.Tool.BORDER_WIDTH, R.string.button_border_width, R.drawable.bg_roundrect_blue_states);

        // Starts with no element in context, so only the tools whose filters accept null apply.
        toolMenu.setCanvasContext(null);

        //Set up variables
        placeHolderText = getString(R.string.place_holder_text_long);
        // Establishes normal editing mode, which shows the panes and detaches the touch
        // interceptor.
        showPreviewMode(false);

        // Restores the import list after recreation, so a later save still reports images imported
        // before a rotation.
        if (savedInstanceState != null) {
            imported = savedInstanceState.getParcelableArrayList("imported-images");
        }

        // The fragment is created and given its arguments only on the first launch; after
        // recreation the retained instance already holds them.
        dataFragment = (RetainedFragment)fragMan.findFragmentByTag("data");
        if (dataFragment == null) {
            Uri fileUri = getIntent().getParcelableExtra("uri");
            Uri defaultUri = Uri.parse("newdoc://new?w=" + getIntent().getIntExtra("width", 800) + "&h=" + getIntent().getIntExtra("height", 1200));

            // The temp file holds the autosave written in RetainedFragment.onStop. The save
            // targets are created up front, and the image and the thumbnail each get their own new
            // file.
            Uri tempUri = Uri.fromFile(FileUtil.newTempFile(this, "json"));
            Uri jsonUri = Uri.fromFile(configuration.onCreateNewJsonFile());
            Uri imageUri = Uri.fromFile(configuration.onCreateNewImageFile());
            Uri thumbUri = Uri.fromFile(configuration.onCreateNewImageFile());

            Bundle b = new Bundle();
            b.putParcelable("uri", fileUri == null ? defaultUri : fileUri);
            b.putParcelable("temp", tempUri);
            b.putParcelable("save-json-uri", jsonUri);
            b.putParcelable("save-image-uri", imageUri);
            b.putParcelable("save-thumb-uri", thumbUri);

            dataFragment = (RetainedFragment) Fragment.instantiate(this, RetainedFragment.class.getName(), b);

            FragmentTransaction fragTrans = fragMan.beginTransaction();
            fragTrans.add(dataFragment, "data");
            fragTrans.commit();

        }
        // Runs on every creation, including after rotation, so the fragment can return a document
        // it already has or redirect a running load to this instance.
        initLoad();
    }

    /**
     * Also serves as the retry action; it hides the failure view before asking the fragment to
     * load again.
     */
    public void initLoad() {
        findViewById(R.id.failed).setVisibility(View.GONE);
        dataFragment.load(this);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retryLoad) initLoad();
        if (v.getId() == R.id.navBarTick) {
            // The spinner is shown before the save starts. SaveTask ends in onSaveComplete, which
            // removes it and finishes only on success.
            showDialog(new ProgressDialogFragment(), "save-dialog");
            dataFragment.saveAndExit(canvasView);
        }
        if (v.getId() == R.id.navBarClose) {
            // Closing skips saving. Because the activity is finishing, RetainedFragment.onStop
            // deletes the temp autosave file instead of writing it.
            setResult(RESULT_CANCELED);
            finish();
        }
        if (v.getId() == R.id.navBarPreview) {
            showPreviewMode(true);
        }
    }

    /**
     * Preview hides the tool pane, the nav bar, the element controls and any elements outside the
     * document, and deselects. The touch interceptor listener is attached only in preview, so any
     * touch returns to editing through onTouchIntercepted.
     */
    private void showPreviewMode(boolean showPreview) {
        toolPane.setVisibility(showPreview ? View.INVISIBLE : View.VISIBLE);
        canvasView.setShowControls(!showPreview);
        canvasView.setShowOffDocumentElements(!showPreview);
        canvasView.setActivated(null);

        navBar.setVisibility(showPreview ? View.INVISIBLE : View.VISIBLE);
        touchInterceptor.setOnTouchInterceptListener(showPreview ? this : null);
    }

    /**
     * The picked colour is handed back to colorTool rather than applied here, so the colour
     * sub-tool stays in charge of reporting the result.
     */
    @Override
    public void onShowPicker(ToolMenu.Tool tool, int currentColor) {
        net.margaritov.preference.colorpicker.ColorPickerDialog picker = new net.margaritov.preference.colorpicker.ColorPickerDialog(this, currentColor);
        picker.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                colorTool.onPickerResult(color);
            }
        });
        picker.show();
    }

    /**
     * The request code carries the intent: 10005 inserts a new raster and 10006 replaces the
     * selected one, as handled in onActivityResult.
     */
    private void launchImagePicker(ToolMenu.Tool tool, boolean newRaster) {
        Intent i = new Intent(this, StockImagePicker.class);
        i.putExtra("tool", tool);
        i.putExtra("create-new", newRaster);
        startActivityForResult(i, newRaster ? 10005 : 10006); //The request code decides where to insert.
    }

    /**
     * Without permission it asks for it using the picker's own request code.
     * onRequestPermissionsResult then calls back with requestPermission false, so a denial ends
     * quietly instead of asking again. With permission it opens a content chooser for any image
     * type.
     */
    private void launchGalleryPicker(boolean requestPermission, int requestCode) {
        int mediaPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION[0]);
        if (mediaPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (requestPermission) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, STORAGE_PERMISSION, requestCode);
            }
        } else {
            Intent pickImg = new Intent();
            pickImg.setType("image/*");
            pickImg.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(pickImg, requestCode);
        }
    }

    /**
     * Tools that update an element need a selection and return early without one. Creation tools
     * and pickers run either way.
     */
    @Override
    public void onActivateTool(ToolMenu.Tool tool, ToolMenu.Tool parent) {
        CanvasElement selected = canvasView.getActivated();

        if (tool.updatesElement() && selected == null) {
            return; //Return immediately.
        }

        CanvasElement parentNode = null;
        if (selected != null) {
            parentNode = selected.getParent();
        }

        switch (tool) {

            case BORDER_COLOR: showStrokeColor(selected); break;
            case FILL_COLOR:   showFillColor(selected); break;
            case TEXT_COLOR:   showTextColor(selected); break;

            case BORDER_WIDTH: showBorderWidthSlider(selected); break;
            case BORDER_RADIUS: showBorderRadiusSlider(selected); break;
            case FONT_SIZE: showFontSizeSlider(selected); break;
            case FONT_TYPEFACE: showTypefacePicker(); break;
            case LINE_HEIGHT: showLineSpacingSlider(selected); break;

            case TEXT_ALIGN: showTextAlign(selected); break;

            case OPACITY: showOpacitySlider(selected); break;
            case PATH_WIDTH: showPathWidthSlider(selected); break;
            case PATH_COLOR: showPathColor(selected); break;

            case ZINDEX_UP: changeZIndex(selected, true); break;
            case ZINDEX_DOWN: changeZIndex(selected, false); break;

            case DELETE: deleteElement(selected); break;

            // Gallery picks use 10007 under NEW_RASTER to create a new raster, and 10008 otherwise
            // to replace the selected one.
            case IMG_GALLERY: launchGalleryPicker(true, parent == ToolMenu.Tool.NEW_RASTER ? 10007 : 10008); break;
            case IMG_ICON_FINDER:
            case IMG_RANDOM_USER:
            case IMG_UNSPLASH: launchImagePicker(tool, parent == ToolMenu.Tool.NEW_RASTER); break;

            case NEW_OVAL: insertNewElement(factory.newEllipse(200, 200), true); break;
            case NEW_RECT: insertNewElement(factory.newRectangle(200, 200), true); break;
            case NEW_TEXT: insertNewElement(factory.newText(placeHolderText, 260), true); break;
            // Opens the free-draw overlay with the default width, corner style 0 and no starting
            // segments; the path element itself is created later by OnPathDataResult.
            case NEW_PATH: showFreeDrawTool(subToolDraw.getDefaultStrokeWidth(), 0, null); break;

        }
    }

    private void showFreeDrawTool(float defaultStrokeWidth, int defaultCornerStyle, ArrayList<PathSegment> defaultSegments) {
        subToolDraw.setTool(ToolMenu.Tool.BORDER_COLOR);
        subToolDraw.setTitle(R.string.title_free_draw);
        subToolDraw.init(defaultStrokeWidth, defaultCornerStyle, defaultSegments);
        showSubTool(subToolDraw);
    }

    /**
     * Any change of activation closes an open sub-tool and returns to the main menu bound to the
     * new element.
     */
    @Override
    public void onElementActivated(CanvasElement element) {
        toolMenu.setCanvasContext(element);
        showSubTool(null);
    }

    /**
     * A double tap opens the text editor only for text elements; other elements ignore it.
     */
    @Override
    public void onElementDoubleTap(CanvasElement element) {
        CanvasText textNode = safeCast(element, CanvasText.class);
        if (textNode != null) {
            showEditText(textNode.getText());
        }
    }

    @Override
    public void onTouchIntercepted() {
        showPreviewMode(false); //Press on the document exits preview mode
    }

    /**
     * Retries whatever the grant result is, with requestPermission false; if the permission is
     * still missing, launchGalleryPicker does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        if (requestCode == 10007) {
            launchGalleryPicker(false, requestCode);
        }if (requestCode == 10008) {
            launchGalleryPicker(false, requestCode);
        }
    }

    /**
     * Shows the failure view, whose retry button calls initLoad.
     */
    public void onFail(Throwable e) {
        findViewById(R.id.failed).setVisibility(View.VISIBLE);
    }

    /**
     * The save and preview buttons appear only here, so neither can act before a document exists.
     */
    public void onLoad(CanvasDocument document, boolean fromTmp) {
        this.document = document;

        canvasView.init(document, this);

        findViewById(R.id.loading).setVisibility(View.GONE);

        findViewById(R.id.navBarTick).setVisibility(View.VISIBLE);
        findViewById(R.id.navBarPreview).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the resume event on to the canvas view.
        canvasView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (configuration != null) {
            configuration.onActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (configuration != null) {
            configuration.onActivityStop(this);
        }
    }

    /**
     * Stores the import list so onCreate can restore it under the same key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("imported-images", imported);
    }

    /**
     * Turns strokes drawn in overlay coordinates into a path in document space. The canvas view
     * matrix plus the offset between the two views maps document space to overlay space, and its
     * inverse becomes the path's matrix. Stroke width is scaled by vec[0], the x-scale entry of
     * that inverse. Example: an unrotated view zoomed 2x gives vec[0] = 0.5, so a default width of
     * 10 is stored as 5 and still looks 10 wide on screen.
     */
    private class OnPathDataResult implements ToolListener<ArrayList<PathSegment>> {
        @Override
        public void onToolResult(ToolMenu.Tool tool, ArrayList<PathSegment> isBusyDrawingData, boolean finished) {
            if (finished && isBusyDrawingData != null && !isBusyDrawingData.isEmpty()) {
                // Offset of the canvas view relative to the overlay, added after the view matrix
                // so both coordinate systems line up.
                float xOff = canvasView.getX() - subToolDraw.getX();
                float yOff = canvasView.getY() - subToolDraw.getY();
                Matrix canvasMatrix = canvasView.getViewMatrix();
                Matrix m = new Matrix(canvasMatrix);
                m.postTranslate(xOff, yOff);

                float[] vec = new float[9];
                m.invert(m);
                m.getValues(vec);

                CanvasPath newPath = factory.newCompoundPath(isBusyDrawingData);
                newPath.setStrokeWidth(subToolDraw.getDefaultStrokeWidth() * vec[0]); //Calculate scale and offset differences from canvas to overlay
                newPath.setStrokeCap(subToolDraw.getDefaultCap());
                newPath.setStrokeJoin(subToolDraw.getDefaultJoin());
                newPath.setMatrix(m);
                insertNewElement(newPath, false);
            }
            // A finished result closes the overlay even when no segments were drawn, in which case
            // no path is created.
            if (finished) {
                showSubTool(null);
            }
        }
    }

    /**
     * Event handler for a result from one of the tool menus.
     */
    private class OnColorResult implements ToolListener<Integer> {

        /**
         * Applies each result to the element activated at that moment, including results that are
         * not finished, so colour changes show live. PATH_COLOR and BORDER_COLOR both set the
         * stroke colour, and text colour applies only to text elements.
         */
        @Override
        public void onToolResult(ToolMenu.Tool callingParent, Integer result, boolean finished) {
            if (canvasView.getActivated() != null && callingParent == ToolMenu.Tool.PATH_COLOR) {
                canvasView.getActivated().setArgbStrokeColor(result);
            }
            if (canvasView.getActivated() != null && callingParent == ToolMenu.Tool.FILL_COLOR) {
                canvasView.getActivated().setArgbFillColor(result);
            }
            if (canvasView.getActivated() != null && callingParent == ToolMenu.Tool.TEXT_COLOR) {
                CanvasText textNode = safeCast(canvasView.getActivated(), CanvasText.class);
                if (textNode != null) textNode.setArgbTextColor(result);
            }
            if (canvasView.getActivated() != null && callingParent == ToolMenu.Tool.BORDER_COLOR) {
                canvasView.getActivated().setArgbStrokeColor(result);
            }

            // Only the final result returns to the main menu; intermediate results leave the
            // sub-tool open.
            if (finished) {
                showSubTool(null);
            }
        }
    }

    /**
     * Event handler for a result from one of the tool menus.
     */
    private class OnSliderResult implements ToolListener<Float> {

        /**
         * Each element type is cast separately, and only the branch that matches both the tool tag
         * and the element type takes effect. Opacity is truncated, so 127.8 becomes 127.
         */
        @Override
        public void onToolResult(ToolMenu.Tool callingParent, Float newValue, boolean finished) {
            CanvasText text = safeCast(canvasView.getActivated(), CanvasText.class);

            if (text != null && callingParent == ToolMenu.Tool.FONT_SIZE) {
                text.setFontSize(newValue);
            }
            if (text != null && callingParent == ToolMenu.Tool.LINE_HEIGHT) {
                text.setLineHeight(newValue);
            }
            CanvasPath path = safeCast(canvasView.getActivated(), CanvasPath.class);
            if (path != null && callingParent == ToolMenu.Tool.PATH_WIDTH) {
                path.setStrokeWidth(newValue);
            }
            CanvasBorderElement border = safeCast(canvasView.getActivated(), CanvasBorderElement.class);
            if (border != null && callingParent == ToolMenu.Tool.BORDER_RADIUS) {
                // Both radii get the same value; showBorderRadiusSlider started the slider at the
                // smaller of the two.
                border.setBorderRadius(newValue, newValue);
            }

            CanvasElement selected = canvasView.getActivated();
            if (selected != null && callingParent == ToolMenu.Tool.BORDER_WIDTH) {
                selected.setStrokeWidth(newValue);
            }
            if (selected != null && callingParent == ToolMenu.Tool.OPACITY) {
                selected.setOpacity(newValue.intValue());
            }

            if (finished) {
                showSubTool(null);
            }
        }
    }

    /**
     * Event handler for a result from one of the tool menus.
     */
    private class OnAlignResult implements ToolListener<Paint.Align> {

        /**
         * The alignment is applied to any activated text element, whatever the calling tool tag
         * is.
         */
        @Override
        public void onToolResult(ToolMenu.Tool callingParent, Paint.Align result, boolean finished) {
            CanvasText text = safeCast(canvasView.getActivated(), CanvasText.class);
            if (text != null) {
                text.setTextAlign(result);
            }


            if (finished) {
                showSubTool(null);
            }
        }
    }

    /**
     * Predicates that ToolMenu runs against the activated element, which is null when nothing is
     * selected, to decide which tools apply.
     */
    private static final class Filters {

        public static ToolMenu.ToolFilter SHAPES = new InstanceOfFilter(CanvasShape.class);
        public static ToolMenu.ToolFilter TEXT = new InstanceOfFilter(CanvasText.class);
        public static ToolMenu.ToolFilter IMAGE = new InstanceOfFilter(CanvasRaster.class);
        public static ToolMenu.ToolFilter FILLED_PATHS = new PathFilter(true);
        public static ToolMenu.ToolFilter LINED_PATHS = new PathFilter(false);
        public static ToolMenu.ToolFilter NULL_ELEMENT = new NullNotNullFilter(true);
        public static ToolMenu.ToolFilter ALL_ELEMENTS = new NullNotNullFilter(false);
        /**
         * Accepts non-null elements that are not containers; the null check in super runs first,
         * so isContainer is never called on null.
         */
        public static ToolMenu.ToolFilter LEAVES = new NullNotNullFilter(false) {
			@Override
			public boolean filter(CanvasElement node) {
				return super.filter(node) && !node.isContainer();
			}
		};

        /**
         * For shapes, only those whose shape type equals "rectangle" pass. Anything else falls
         * through to the CanvasShape instance check, which it has already failed, so ovals, text,
         * images and null all return false.
         */
        public static ToolMenu.ToolFilter RECTANGLE = new InstanceOfFilter(CanvasShape.class) {
            @Override
            public boolean filter(CanvasElement node) {
                if (!(node instanceof CanvasShape)) {
                    return super.filter(node);
                }
                CanvasShape shape = (CanvasShape) node;
                return shape.getShapeType().equals("rectangle");
            }
        };

        /**
         * With checkNull set it accepts only null, meaning nothing is selected; otherwise it
         * accepts any element.
         */
        public static class NullNotNullFilter implements ToolMenu.ToolFilter {

            private boolean checkNull;

            public NullNotNullFilter(boolean checkNull) {
                this.checkNull = checkNull;
            }

            @Override
            public boolean filter(CanvasElement node) {
                return checkNull ? node == null : node != null;
            }
        }

        /**
         * Passes if the node is an instance of any candidate class; Class.isInstance(null) is
         * false, so null never passes.
         */
        public static class InstanceOfFilter implements ToolMenu.ToolFilter {

            private Class[] candidates;

            InstanceOfFilter(Class... candidates) {
                this.candidates = candidates;
            }

            @Override
            public boolean filter(CanvasElement node) {
                for (Class candidate : candidates) {
                    if (candidate.isInstance(node)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Selects paths by their fillable flag, so the filled and lined paths get disjoint tool
         * sets; a null node fails the instanceof check.
         */
        public static class PathFilter implements ToolMenu.ToolFilter {

            private boolean pathsWithFill;

            public PathFilter(boolean pathsWithFill) {
                this.pathsWithFill = pathsWithFill;
            }

            @Override
            public boolean filter(CanvasElement node) {
                return node instanceof CanvasPath && ((CanvasPath) node).isFillable() == pathsWithFill;
            }
        }
    }

    /**
     * Gives each import a fresh UUID and lets the configuration decide where the image lives. The
     * import is recorded in imported and registered in MappedImageStore, keyed by the destination
     * string with the source string as the value. It then either inserts a new raster or repoints
     * the activated raster.
     */
    private void imageImported(String uriString, String extension, int width, int height, boolean newRaster) {
        String uuid = UUID.randomUUID().toString();
        Uri imageLocation = configuration.onResolveImportedImage(uuid, Uri.parse(uriString), extension);
        imported.add(new ImportedImage(uuid, uriString, imageLocation.toString()));

        final String cachedFilePath = imageLocation.toString();
        MappedImageStore.getInstance().add(cachedFilePath, uriString);

        if (newRaster) {
            final CanvasRaster node = factory.newRaster(cachedFilePath, width, height, 200);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertNewElement(node, true);
                }
            });
        }
        else {
            // The replace path needs an activated raster; without one the source is left alone,
            // but the import is still recorded.
            CanvasRaster rasterNode = safeCast(canvasView.getActivated(), CanvasRaster.class);
            if (rasterNode != null) {
                rasterNode.setSource(cachedFilePath, width, height);
            }
        }
    }

    /**
     * Any result other than RESULT_OK returns before the switch, and the sub-tool state is then
     * left as it is. Every OK result ends by returning to the main menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            //Text editing intent.
            case 10004:
                String text = data.getStringExtra("text");
                CanvasText textNode = safeCast(canvasView.getActivated(), CanvasText.class);
                if (textNode != null && text != null) {
                    textNode.setText(text);
                }
                break;

            // A missing extra yields -1, which is passed on to TtfFont.getById unchanged.
            case 10003: //Picked New Typeface
                int id = data.getIntExtra("font-id", -1);
                CanvasText textElement = safeCast(canvasView.getActivated(), CanvasText.class);
                if (textElement != null) {
                    textElement.setTtfFont(TtfFont.getById(id));
                }
                break;
            // 10006 falls through to the same handling as 10005; the final argument is true only
            // for 10005, which inserts a new raster rather than replacing one.
            case 10006: //Replace...
            case 10005: { //Picked Stock Image
                String location = data.getStringExtra("stock-large");
                String ext = data.getStringExtra("stock-ext");
                int width = data.getIntExtra("stock-width", -1);
                int height = data.getIntExtra("stock-height", -1);
                imageImported(location, ext, width, height, requestCode == 10005);
                break;
            }
            // The picked content Uri is imported into a local file first; when importPickedImg
            // returns null, nothing is added or replaced.
            case 10007: case 10008: {
                Uri img = data.getData();
                ImageUtil.FileImageData fileData = ImageUtil.importPickedImg(this, img);
                if (fileData != null) {
                    imageImported(fileData.getUri(), fileData.getExtension(), fileData.getWidth(), fileData.getHeight(), requestCode == 10007);
                }
                break;
            }
        }
        // Rebinds the main menu, which also refreshes labels such as the font size after a change.
        showSubTool(null);
    }

    /**
     * Change the text on the tool button to state its use
     * @param item the menu item being bound.
     */
    @Override
    public void bindText(ToolMenu.Item item) {
        CanvasElement selected = canvasView.getActivated();
        ToolMenu.Tool buttonTool = item.getTool();

        if (buttonTool == ToolMenu.Tool.FONT_SIZE) {
            CanvasText text = safeCast(selected, CanvasText.class);
            if (text != null) {
                float fontSize = text.getFontSize();
                int trimmed = (int)fontSize;
                item.setText(fontSize == trimmed ? trimmed + "px" : fontSize + "px");
            }
            else {
                item.setText(null);
            }
        }
        if (item.getTool() == ToolMenu.Tool.FONT_TYPEFACE) {
            CanvasText text = safeCast(selected, CanvasText.class);
            item.setText(text != null ? text.getTtfFont().getName() : null);
        }
    }

    /**
     * Class.cast returns null for a null element, and a type mismatch is caught and turned into
     * null, so callers need only a null check.
     */
    private <T extends CanvasElement> T safeCast(CanvasElement element, Class<T> candidate) {
        try {
            return candidate.cast(element);
        }
        catch (ClassCastException ex) {
            return null;
        }
    }

    /**
     * Retained loader fragment.
     */
    public static class RetainedFragment extends Fragment {

        private LoaderTask loaderTask;
        private CanvasDocument document;
        private CanvasActivity activity;
        /**
         * True until the first load call, so the temp file is read at most once per fragment
         * instance.
         */
        private boolean restoreFromFile;

        public RetainedFragment() {
            setRetainInstance(true);
            restoreFromFile = true;
        }

        /**
         * Tries these sources in order: the temp file (first call only), a document already held,
         * a "newdoc" Uri, and finally an asynchronous load. After a rotation the held document is
         * returned at once. If a load is still running, only its callback is moved to the new
         * activity.
         */
        public void load(final CanvasActivity activity) {
            Uri uri = getArguments().getParcelable("uri");
            Uri tempFileUri = getArguments().getParcelable("temp");

            ElementFactory factory = new PlexiElementFactory(activity);

            if (restoreFromFile) {
                final File file = new File(tempFileUri.getPath());
                if (file.exists()) {
                    // An autosave from an earlier onStop takes precedence over the requested Uri,
                    // so unfinished edits come back when the fragment is created again with the
                    // same arguments.
                    document = factory.deserialize(FileUtil.readFileToString(file));
                }
            }
            restoreFromFile = false;

            if (document != null) {
                activity.onLoad(document, true);
            }
            else if (uri.getScheme().equals("newdoc")) {
                //Create a new document in the activity.
                document = factory.newDocument("title", Integer.parseInt(uri.getQueryParameter("w")), Integer.parseInt(uri.getQueryParameter("h")));
                activity.onLoad(document, true);
            }
            else {
                // A new task is started when none exists or the previous one has finished, because
                // an AsyncTask instance can be executed only once.
                if (loaderTask == null || loaderTask.hasFinished) {
                    loaderTask = new LoaderTask(activity, uri);
                    loaderTask.setCallback(activity);
                    loaderTask.startLoading();
                }
                else {
                    loaderTask.setCallback(activity);
                }
            }
        }

        /**
         * Fetches the document JSON through the configuration on a background thread, taking at
         * least 750 ms, then deserializes it on the main thread in onPostExecute and reports to
         * the current callback activity.
         */
        private class LoaderTask extends AsyncTask<Uri, Void, String> {
            private boolean hasFinished;
            private CanvasActivity callback;
            private Uri uri;
            private ElementFactory factory;

            public LoaderTask(CanvasActivity activity, Uri uri) {
                this.uri = uri;
                this.factory = new PlexiElementFactory(activity);
            }

            @Override
            protected String doInBackground(Uri... uris) {
                try {
                    //Guarantee at least 750 ms, plus the creation time.
                    long start = System.currentTimeMillis();
                    Uri docUri = uris[0];
                    final String json = configuration.onLoadCanvasUri(docUri);
                    // Example: a fetch that takes 200 ms sleeps for 550 more; one that takes 900
                    // ms does not sleep.
                    long spare = 750 - (System.currentTimeMillis() - start);
                    if (spare > 0) {
                        SystemClock.sleep(spare);
                    }
                    return json;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(String s) {
                // Set before the callback check, so a later load call starts a new task instead of
                // waiting on this one.
                hasFinished = true;

                // Without a callback the result is dropped and no document is stored; load always
                // sets the callback before startLoading.
                if (callback != null) {
                    CanvasDocument doc = null;
                    if (s != null) {
                        try {
                            doc = factory.deserialize(s);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (doc != null) {
                        callback.onLoad(doc, false);
                    }
                    else {
                        callback.onFail(null);
                    }
                    // Stored so later load calls reuse it; on failure it stays null, so a retry
                    // loads again.
                    RetainedFragment.this.document = doc;
                }
            }
            public void setCallback(CanvasActivity activity) {
                this.callback = activity;
            }
            public void startLoading() {
                execute(new Uri[] { uri });
            }
        }

        /**
         * Refreshes the activity reference on every attach, so onStop and SaveTask talk to the
         * current instance.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            activity = (CanvasActivity) context;
        }

        public void cleanUp() {
        }

        /**
         * When the activity is finishing, whether it was closed or saved, the temp autosave is
         * deleted. Otherwise the document is serialized on the calling thread, and only the file
         * write of that string snapshot runs on a new thread.
         */
        @Override
        public void onStop() {
            super.onStop();
            final Uri tempFileUri = getArguments().getParcelable("temp");

            if (activity.isFinishing()) {
                FileUtil.delete(new File(tempFileUri.getPath()));
            }
            else if (document != null) {
                ElementFactory factory = new PlexiElementFactory(getContext());
                final String json = factory.serialize(document);
                new Thread() {
                    @Override
                    public void run() {
                        FileUtil.writeFile(new File(tempFileUri.getPath()), json);
                    }
                }.start();
            }
        }

        /**
         * The view's document and bitmap are read on the task's background thread.
         */
        public void saveAndExit(CanvasView canvasView) {
            new SaveTask(getContext(), canvasView).execute();
        }

        /**
         * Writes the rendered PNG, a thumbnail and the JSON to the locations fixed in onCreate,
         * padded to at least 750 ms, and returns false on any exception.
         */
        private class SaveTask extends AsyncTask<Void, Void, Boolean> {

            private Uri jsonLocation;
            private Uri imageLocation;
            private Uri thumbLocation;
            private ElementFactory factory;
            private CanvasView view;

            public SaveTask(Context context, CanvasView view) {
                this.view = view;

                Bundle args = getArguments();
                jsonLocation = args.getParcelable("save-json-uri");
                imageLocation = args.getParcelable("save-image-uri");
                thumbLocation = args.getParcelable("save-thumb-uri");

                factory = new PlexiElementFactory(context);
            }
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    //Guarantee at least 750 ms, plus the creation time.
                    long start = System.currentTimeMillis();

                    File pngFile = new File(imageLocation.getPath());
                    File thumbFile = new File(thumbLocation.getPath());

                    //Render bitmap onto canvas...
                    FileUtil.writePng(pngFile, view.createDocumentBitmap());

                    // The thumbnail is a byte copy of the full PNG, not a scaled version.
                    FileUtil.copy(pngFile, thumbFile); //Write to thumb location also
                    CanvasDocument document = view.getDocument();
                    String json = factory.serialize(document);
                    // The JSON is written after both images, so if an earlier step throws, no JSON
                    // is written at that location.
                    FileUtil.writeFile(new File(jsonLocation.getPath()), json);

                    long spare = 750 - (System.currentTimeMillis() - start);
                    if (spare > 0) {
                        SystemClock.sleep(spare);
                    }
                    return true;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean success) {
                // The result intent is set only on success. The activity finishes only on success,
                // so a failed save keeps the user on the canvas.
                if (success) {
                    Intent response = new Intent();
                    response.putExtra(IMAGE_SAVE_LOCATION, imageLocation);
                    response.putExtra(THUMB_SAVE_LOCATION, thumbLocation);
                    response.putExtra(JSON_SAVE_LOCATION, jsonLocation);
                    response.putExtra(IMPORTED_IMAGES, activity.imported);
                    activity.setResult(RESULT_OK, response);
                }
                // Reaches the activity through the reference refreshed in onAttach, so a rotation
                // during the save still hides the dialog on the current instance.
                activity.onSaveComplete(success);
            }
        }
    }

    /**
     * Parcelable record of one import. writeToParcel and the Parcel constructor both use the order
     * original, destination, uuid and must stay in step; the public constructor takes uuid first.
     */
    public static class ImportedImage implements Parcelable {
        public ImportedImage(String uuid, String original, String dest) {
            this.uuid = uuid;
            this.original = original;
            destination = dest;
        }

        public String original;
        public String destination;
        public String uuid;

        protected ImportedImage(Parcel in) {
            original = in.readString();
            destination = in.readString();
            uuid = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(original);
            dest.writeString(destination);
            dest.writeString(uuid);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcelable creator that getParcelableArrayList and the result intent need in order
         * to rebuild ImportedImage instances.
         */
        public static final Creator<ImportedImage> CREATOR = new Creator<ImportedImage>() {
            @Override
            public ImportedImage createFromParcel(Parcel in) {
                return new ImportedImage(in);
            }

            @Override
            public ImportedImage[] newArray(int size) {
                return new ImportedImage[size];
            }
        };
    }
}
