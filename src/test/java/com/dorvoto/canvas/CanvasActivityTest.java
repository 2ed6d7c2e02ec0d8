/*
 * Drives CanvasActivity under Robolectric with native graphics. Each test opens a blank editor by
 * width and height, or a document by file URI, and presses tool icons and submenu buttons through
 * the static helpers. It then checks the document model, the saved PNG and JSON files, the
 * activity result, or the intents for the picker and text editor. Activities started for a result
 * are built separately from their peeked intents, and their results are handed back with
 * returnResult. The picker tests need a StandInServer on port 8765 and stop it in finally, whether
 * or not the test passes.
 */
package com.dorvoto.canvas;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;
import com.dorvoto.canvas.view.CanvasView;
import com.dorvoto.canvas.view.SubToolSlider;
import com.dorvoto.canvas.view.ToolMenu;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

/**
 * The editor started as the app starts it: blank at a size (the debug launcher) or from a
 * document URI (the hotspot screen), driven through its tool menu and buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasActivityTest {

    /**
     * Returns the controller rather than the activity so that a test can call recreate() on it;
     * setup() has already run create, start and resume.
     */
    private static ActivityController<CanvasActivity> blank(int width, int height) {
        Intent intent = new Intent().putExtra("width", width).putExtra("height", height);
        return Robolectric.buildActivity(CanvasActivity.class, intent).setup();
    }

    /**
     * Builds and fully starts any activity from an intent, used for the pickers and the text
     * editor that the canvas asks to start.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The cast holds only while the layout's canvasView is a CanvasView; every other helper and
     * test reaches the canvas through here.
     */
    public static CanvasView canvas(Activity a) {
        return (CanvasView) a.findViewById(R.id.canvasView);
    }

    /** Presses a tool's icon in the bar. */
    public static void tool(Activity a, ToolMenu.Tool tool) {
        // The tool bar's tray sits inside icnContainer; each icon carries its ToolMenu.Item as its
        // tag, which is how a tool is matched to its view.
        ViewGroup tray = (ViewGroup) a.findViewById(R.id.icnContainer).findViewById(R.id.tray);
        for (int i = 0; i < tray.getChildCount(); i++) {
            if (((ToolMenu.Item) tray.getChildAt(i).getTag()).getTool() == tool) {
                tray.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no icon's tool matches, for example a tool that is not shown for the
        // current selection.
        throw new AssertionError(tool + " not in the bar");
    }

    /** Presses a button of the open submenu. */
    public static void subTool(Activity a, int index) {
        ((ViewGroup) a.findViewById(R.id.btnContainer).findViewById(R.id.tray)).getChildAt(index).performClick();
    }

    /** Confirms the open sub tool. */
    private static void confirm(View subTool) {
        // Every sub tool overlay used here holds its own confirmOk button, so the search is scoped
        // to the given overlay.
        subTool.findViewById(R.id.confirmOk).performClick();
    }

    /** Hands an activity's result back to the one that started it. */
    private static void returnResult(Activity from, Activity to) {
        // getNextStartedActivityForResult removes the pending request, so each returnResult
        // consumes the intent that the test earlier only peeked at.
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        // The request intent is passed back unchanged so that the canvas can match the result to
        // the request it made.
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Waits for a stock picker's grid to hold more than count pictures and returns their distinct ids. */
    private static Set<Long> pictures(StockImagePicker picker, int count) throws InterruptedException {
        // The grid's adapter must be a StockImagePicker.GalleryAdaptor for getImageCount and
        // getItemId to be read.
        StockImagePicker.GalleryAdaptor grid = (StockImagePicker.GalleryAdaptor) ((RecyclerView) picker.findViewById(R.id.image_grid)).getAdapter();
        // await blocks until more than count pictures are in the grid, so a page loaded off the
        // main thread has arrived before the ids are read.
        await(() -> grid.getImageCount() > count);
        Set<Long> ids = new HashSet<>();
        // Collecting into a set makes the returned size count distinct ids, so a repeated picture
        // across pages would show up as a smaller count.
        for (int i = 0; i < grid.getImageCount(); i++) ids.add(grid.getItemId(i));
        return ids;
    }

    /**
     * Scrolls by 100000 pixels, far more than any page is tall, so the grid reaches its last row;
     * the paging test expects this to load the next page.
     */
    private static void scrollToEnd(StockImagePicker picker) {
        ((RecyclerView) picker.findViewById(R.id.image_grid)).scrollBy(0, 100000);
    }

    /**
     * Down time and event time are both the current uptime, and the meta state is 0, so each event
     * stands alone as a touch at (x, y).
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void elementsAddedWithTheToolsAreSavedWithTheTick() throws Exception {
        // A 400 by 300 document, so the width check below compares 400 with a delta of 0.
        CanvasActivity activity = blank(400, 300).get();
        CanvasDocument doc = canvas(activity).getDocument();
        assertEquals(400, doc.width(), 0);

        tool(activity, ToolMenu.Tool.NEW_RECT);
        // Clearing the selection before each new element tool keeps the next element from being
        // added with the previous one still selected; the text therefore lands as child 1 after
        // the rectangle at child 0.
        canvas(activity).setActivated(null);
        tool(activity, ToolMenu.Tool.NEW_TEXT);
        CanvasText text = (CanvasText) doc.getChild(1);
        canvas(activity).setActivated(null);
        tool(activity, ToolMenu.Tool.NEW_PATH);
        // A stroke is drawn as a down at (20,20), a move to (60,80) and an up there on the drawing
        // overlay, and becomes an element only after the overlay is confirmed.
        View drawZone = activity.findViewById(R.id.drawZone);
        drawZone.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        drawZone.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 80));
        drawZone.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 80));
        confirm(activity.findViewById(R.id.freeDrawOverlay));
        // Rectangle, text and path give three children.
        assertEquals(3, doc.getChildCount());

        // A double tap on the text, in the middle of the document, opens the text editor; its
        // result replaces the text.
        float[] middle = {200, 150};
        // mapPoints turns the document point (200,150) into view coordinates, because touches are
        // dispatched to the view in its own pixels.
        canvas(activity).getViewMatrix().mapPoints(middle);
        // i from 0 to 3 gives down, up, down, up at the same spot, a double tap.
        for (int i = 0; i < 4; i++) {
            canvas(activity).dispatchTouchEvent(touch(i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, middle[0], middle[1]));
        }
        // peek leaves the request queued so that returnResult can consume it later.
        Intent edit = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The editor is handed the text's current contents under the "text" extra.
        assertEquals(text.getText(), edit.getStringExtra("text"));
        EditTextActivity editor = start(EditTextActivity.class, edit);
        ((TextView) editor.findViewById(R.id.editText)).setText("Edited");
        editor.findViewById(R.id.editDone).performClick();
        returnResult(editor, activity);

        activity.findViewById(R.id.navBarTick).performClick();
        // The tick does not finish the activity at once, so the test waits for isFinishing before
        // reading the result.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result's IMAGE_SAVE_LOCATION Uri is a file Uri; its path is read as PNG bytes and
        // decoded.
        byte[] pngBytes = Files.readAllBytes(new File(((Uri) result.getParcelableExtra(CanvasActivity.IMAGE_SAVE_LOCATION)).getPath()).toPath());
        Bitmap png = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
        assertEquals(400, png.getWidth());
        // The 200 x 200 rectangle sits in the middle of the document.
        assertEquals(0xffc0ccda, png.getPixel(110, 60));
        assertEquals(0xffffffff, png.getPixel(90, 60));
        String json = new String(Files.readAllBytes(new File(((Uri) result.getParcelableExtra(CanvasActivity.JSON_SAVE_LOCATION)).getPath()).toPath()), StandardCharsets.UTF_8);
        // The JSON is passed as the failure message; each substring marks one of the three kinds
        // of element that were added, with the edited text.
        assertTrue(json, json.contains("\"rectangle\"") && json.contains("\"Edited\"") && json.contains("\"CompoundPath\""));
    }

    @Test
    public void sliderColourAndAlignToolsChangeTheSelectedElement() {
        CanvasActivity activity = blank(400, 300).get();
        tool(activity, ToolMenu.Tool.NEW_TEXT);
        // A new text element becomes the selected element, which the font and align tools then act
        // on.
        CanvasText text = (CanvasText) canvas(activity).getActivated();

        tool(activity, ToolMenu.Tool.FONT_OPTIONS);
        // Button 1 of the font options submenu opens the slider tool.
        subTool(activity, 1);
        SubToolSlider slider = (SubToolSlider) activity.findViewById(R.id.sliderTool);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Calls the listener directly with fromUser true; progress 29 gives a font size of 30
        // here.
        slider.onProgressChanged((SeekBar) slider.findViewById(R.id.slider), 29, true);
        assertEquals(30, text.getFontSize(), 0);
        confirm(slider);
        // Confirming closes the slider and brings the tool menu back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolmenu).getVisibility());

        tool(activity, ToolMenu.Tool.TEXT_ALIGN);
        View align = activity.findViewById(R.id.alignTool);
        // The alignment changes on the press, before the tool is confirmed.
        align.findViewById(R.id.alignRight).performClick();
        assertEquals(Paint.Align.RIGHT, text.getTextAlign());
        // Cancelling puts back the alignment the tool opened with.
        align.findViewById(R.id.confirmCancel).performClick();
        // LEFT is the alignment the new text had when the align tool opened.
        assertEquals(Paint.Align.LEFT, text.getTextAlign());

        canvas(activity).setActivated(null);
        tool(activity, ToolMenu.Tool.NEW_RECT);
        CanvasShape rect = (CanvasShape) canvas(activity).getActivated();
        tool(activity, ToolMenu.Tool.FILL_COLOR);
        View colour = activity.findViewById(R.id.colorTool);
        ((ViewGroup) colour.findViewById(R.id.colorSwatches)).getChildAt(4).performClick();
        assertEquals(0xff1fb6ff, rect.getArgbFillColor());
        colour.findViewById(R.id.colorPicker).performClick();
        // The colour picker dialog opens on the fill colour that the swatch set.
        assertEquals(0xff1fb6ff, ((ColorPickerDialog) ShadowDialog.getLatestDialog()).getColor());
    }

    @Test
    public void anImagePickedFromAStockSearchIsInserted() throws Exception {
        // The search and image downloads go to the StandInServer on port 8765; stopping it in
        // finally frees the port for the next test.
        StandInServer server = StandInServer.start(8765);
        try {
            CanvasActivity activity = blank(400, 300).get();
            tool(activity, ToolMenu.Tool.NEW_RASTER);
            // Button 1 of the raster submenu asks the canvas to start the StockImagePicker for a
            // result.
            subTool(activity, 1);
            Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
            StockImagePicker picker = start(StockImagePicker.class, pick);
            TextView search = (TextView) picker.findViewById(R.id.searchView);
            search.setText("heart");
            // Sends the search editor action, as the keyboard's search key would.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The stand-in has a filled and an outlined heart, icons 2 and 22.
            RecyclerView grid = (RecyclerView) picker.findViewById(R.id.image_grid);
            // Waits both for the two results in the adapter and for their two item views to be
            // laid out, since the click below needs a child view.
            await(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2);
            // The first item is icon 2, which is why the serialized document below names that
            // file.
            grid.getChildAt(0).performClick();
            returnResult(picker, activity);

            CanvasDocument doc = canvas(activity).getDocument();
            // The inserted picture is selected and is the document's only child, at index 0.
            assertTrue(canvas(activity).getActivated() instanceof CanvasRaster);
            assertEquals(canvas(activity).getActivated(), doc.getChild(0));
            assertTrue(new PlexiElementFactory(activity).serialize(doc).contains("/stock/icon/2.png"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theIconAndAvatarPickersPageToNewPictures() throws Exception {
        StandInServer server = StandInServer.start(8765);
        try {
            CanvasActivity activity = blank(400, 300).get();
            tool(activity, ToolMenu.Tool.NEW_RASTER);
            subTool(activity, 1);
            StockImagePicker icons = start(StockImagePicker.class, shadowOf(activity).peekNextStartedActivityForResult().intent);
            // The picker reopens on the last search made in it (another test's); leaving it lists the set.
            icons.findViewById(R.id.back_button).performClick();
            // The stand-in's icon set holds 40 icons: a page of 30, then the last 10 and no loading row.
            assertEquals(30, pictures(icons, 0).size());
            scrollToEnd(icons);
            RecyclerView grid = (RecyclerView) icons.findViewById(R.id.image_grid);
            // Waits for more than 30 pictures, that is for the second page, and finds 40 distinct
            // ids.
            assertEquals(40, pictures(icons, 30).size());
            // Item count equal to picture count means no loading row is left at the end of the
            // list.
            assertEquals(40, grid.getAdapter().getItemCount());
            grid.getChildAt(0).performClick();
            returnResult(icons, activity);

            // Avatars replace the selected picture.
            tool(activity, ToolMenu.Tool.IMG_REPLACE);
            // Button 3 of the replace submenu opens the picker on the avatar set.
            subTool(activity, 3);
            StockImagePicker avatars = start(StockImagePicker.class, shadowOf(activity).peekNextStartedActivityForResult().intent);
            assertEquals(30, pictures(avatars, 0).size());
            scrollToEnd(avatars);
            // After one scroll the avatar grid holds 60 distinct pictures, two pages of 30.
            assertEquals(60, pictures(avatars, 30).size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void deleteAndZOrder() {
        CanvasActivity activity = blank(400, 300).get();
        CanvasDocument doc = canvas(activity).getDocument();
        tool(activity, ToolMenu.Tool.NEW_RECT);
        CanvasElement rect = canvas(activity).getActivated();
        canvas(activity).setActivated(null);
        tool(activity, ToolMenu.Tool.NEW_OVAL);
        // The oval is added after the rectangle, so it starts on top at index 1.
        CanvasElement oval = canvas(activity).getActivated();

        tool(activity, ToolMenu.Tool.ZINDEX_UP);
        // Raising the element already on top does nothing but show a toast.
        assertEquals(activity.getString(R.string.toast_zindex_at_top), ShadowToast.getTextOfLatestToast());
        tool(activity, ToolMenu.Tool.ZINDEX_DOWN);
        // Lowering moves the oval below the rectangle, to index 0.
        assertEquals(oval, doc.getChild(0));

        tool(activity, ToolMenu.Tool.DELETE);
        assertEquals(1, doc.getChildCount());
        assertEquals(rect, doc.getChild(0));
        // Deleting removes the selected oval and leaves nothing selected.
        assertEquals(null, canvas(activity).getActivated());
    }

    @Test
    public void closeCancelsAndRotationKeepsTheDocument() {
        // The controller is kept because recreate() is called on it and get() returns the new
        // activity afterwards.
        ActivityController<CanvasActivity> controller = blank(400, 300);
        tool(controller.get(), ToolMenu.Tool.NEW_RECT);
        CanvasDocument doc = canvas(controller.get()).getDocument();

        // recreate() destroys and rebuilds the activity as a configuration change would, with its
        // saved state.
        controller.recreate();
        CanvasActivity activity = controller.get();
        // The rebuilt activity's canvas holds a document equal to the one before, with its one
        // rectangle.
        assertEquals(doc, canvas(activity).getDocument());
        assertEquals(1, doc.getChildCount());

        activity.findViewById(R.id.navBarClose).performClick();
        assertTrue(activity.isFinishing());
        // Close finishes with RESULT_CANCELED, unlike the tick's RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aBrokenDocumentShowsTheFailedViewAndRetryLoadsIt() throws Exception {
        File file = File.createTempFile("canvas", ".json");
        // The file holds an unfinished JSON object, so loading it fails.
        Files.write(file.toPath(), "{\"canvas\":".getBytes(StandardCharsets.UTF_8));
        // The document is opened from a file Uri under the "uri" extra, as a saved document is.
        CanvasActivity activity = start(CanvasActivity.class, new Intent().putExtra("uri", Uri.fromFile(file)));
        View failed = activity.findViewById(R.id.failed);
        // Loading happens off the main thread, so the test waits for the failed view to appear.
        await(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(null, canvas(activity).getDocument());

        PlexiElementFactory factory = new PlexiElementFactory(activity);
        // The same file is overwritten with a valid 320 by 200 document, so a retry can succeed.
        Files.write(file.toPath(), factory.serialize(factory.newDocument("doc", 320, 200)).getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.retryLoad).performClick();
        // Retry hides the failed view at once, before the new load has finished.
        assertEquals(View.GONE, failed.getVisibility());
        await(() -> canvas(activity).getDocument() != null);
        assertEquals(320, canvas(activity).getDocument().width(), 0);
        // The tick is shown once a document has loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navBarTick).getVisibility());
    }
}
