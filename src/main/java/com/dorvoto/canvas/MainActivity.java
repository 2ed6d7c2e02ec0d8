/*
 * Shows a list of sample cases, each of which opens CanvasActivity in one of three ways. A case
 * can open a blank canvas of a given size, a URI to load, or a document built with the element
 * factory. A built document is serialised to JSON and handed over through a temp file. When the
 * canvas returns, the saved PNG is copied to the public Pictures folder, the returned files are
 * deleted, and a notification opens the copy. onCreate must load fonts and create the factory
 * before building the cases, since their constructors use the factory at once.
 */
package com.dorvoto.canvas;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.elements.ElementFactory;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;
import com.dorvoto.canvas.util.PathSegment;
import com.dorvoto.canvas.view.CanvasView;

import java.io.File;

public class MainActivity extends ListActivity {

	/**
	 * run chooses the launch mode by which fields are set: a URL first, then a built document, and
	 * otherwise a blank canvas of the stored size.
	 */
	private class TestCase {
		private CanvasDocument document;
		private int docW;
		private int docH;
		private String name;
		private String url;

		/**
		 * The document is populated during construction. The base populateDoc throws, so for a
		 * plain TestCase the catch nulls the document and run falls back to a blank canvas of
		 * width by height.
		 */
		public TestCase(String name, int width, int height) {
			this.name = name;
			this.docW = width;
			this.docH = height;
			this.document = factory.newDocument("", width, height);
			try {
				this.populateDoc(factory, document);
			} catch (Exception e) {
				e.printStackTrace();
				this.document = null;
			}
		}

		public TestCase(String name, String url) {
			this.url = url;
			this.name = name;
		}

		/**
		 * Subclasses override this to add elements. The base version throws so that the size-only
		 * path is taken.
		 */
		public void populateDoc(ElementFactory f, CanvasDocument c) {
			throw new IllegalStateException();
		}

		public void run() {
			if (url != null) {
				startActivityUrl(url);
			} else if (document != null) {
				String json = factory.serialize(document);
				startActivity(json);
			} else {
				startActivity(docW, docH);
			}
		}

		public String toString() {
			return name;
		}
	}

	private class TestClosedPaths extends TestCase {
		public TestClosedPaths() {
			super("Closed paths", 800, 1200);
		}

		@Override
		public void populateDoc(ElementFactory f, CanvasDocument c) {
			// A closed triangle (200,100), (400,300), (0,400) with an opaque green fill, and then
			// a closed five-point shape with an opaque yellow fill.
			PathSegment s1 = new PathSegment(200, 100);
			s1.lineTo(400, 300);
			s1.lineTo(0, 400);
			s1.close();

			CanvasPath p1 = f.newPath(s1);
			p1.setStrokeWidth(5);
			p1.setArgbFillColor(0xff00ff00);
			c.addChild(p1);

			PathSegment s2 = new PathSegment(503, 400);
			s2.lineTo(570, 606);
			s2.lineTo(394, 735);
			s2.lineTo(217, 606);
			s2.lineTo(285, 400);
			s2.close();

			CanvasPath p2 = f.newPath(s2);
			p2.setArgbFillColor(0xffffff00);
			p2.setStrokeWidth(5);
			c.addChild(p2);
		}
	}

	private class TestRasterInGroup extends TestCase {
		public TestRasterInGroup() {
			super("Raster in group", 800, 1200);
		}

		@Override
		public void populateDoc(ElementFactory f, CanvasDocument c) {
			CanvasElement g = f.newGroup();
			CanvasRaster r1 = f.newRaster(null, 500, 500, 500);
			CanvasRaster r2 = f.newRaster(null, 500, 500, 500);
			g.addChild(r1);
			g.addChild(r2);

			c.addChild(g);
			c.invalidateChildren();

			// r2 keeps its current matrix plus a shift right by a third of r1's minimal width and
			// down 390. A width of 500 would give a shift of about 166.7.
			Matrix offset = r2.getMatrix();
			Matrix newMatrix = new Matrix(offset);
			newMatrix.postTranslate(r1.getOoMinimalBounds().width() / 3.0f, 390);
			r2.setMatrix(newMatrix);

			r2.setSource(
					"https://images.example/static/site/images/features/features/18-sketch.jpg",
					509, 382);

			r1.setSource(
					"https://images.example/static/site/images/features/features/16-slack.png",
					509, 382);
		}
	}

	private class TestTextInGroup extends TestCase {
		public TestTextInGroup() {
			super("Text in group", 800, 1200);
		}

		@Override
		public void populateDoc(ElementFactory f, CanvasDocument c) {
			CanvasElement g = f.newGroup();

			// This loop, and the pairing loop below, each run once with i = 0. So the group holds
			// exactly two texts, at children 0 and 1.
			for (int i = 0; i < 1; i++) {
				CanvasText t1 = f
						.newText(
								"Maecenas nec nisl lorem. Sed feugiat suscipit eleifend. Suspendisse ultricies, est eget ornare malesuada, augue est ultrices tortor, eget commodo velit nulla nec purus",
								300);
				t1.setFontSize(30);
				CanvasText t2 = f
						.newText(
								"Cras et turpis bibendum, ultrices tortor at, placerat nisi. Etiam malesuada magna vitae nulla viverra dapibus. Curabitur convallis felis velit, et vulputate erat vehicula",
								300);
				t2.setFontSize(30);
				g.addChild(t1);
				g.addChild(t2);
			}

			c.addChild(g);
			c.invalidateChildren();

			for (int i = 0; i < 2; i += 2) {
				CanvasText t1 = (CanvasText) g.getChild(i);
				CanvasText t2 = (CanvasText) g.getChild(i + 1);
				// t2 is shifted right by a third of t1's width and down by t1's full height, so a
				// 300-wide t1 gives a shift of 100 to the right.
				Matrix offset = t2.getMatrix();
				Matrix newMatrix = new Matrix(offset);
				newMatrix.postTranslate(t1.getOoMinimalBounds().width() / 3.0f,
						t1.getOoMinimalBounds().height());
				t2.setMatrix(newMatrix);
			}
		}
	}

	private String email = "tester@example.com";
	private String pass = "PASSWORD_PLACEHOLDER";

	private CanvasView canvasView;
	private PlexiElementFactory factory;
	private TestCase[] testCases;

	/**
	 * Any result carrying data is handled, whatever the request or result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result carries the saved image and JSON. The image is copied to Pictures/Canvas
		// Images before both returned files are deleted, since the copy reads the source.
		if (data != null) {
			Uri uri = data.getParcelableExtra(CanvasActivity.IMAGE_SAVE_LOCATION);
			Uri json = data.getParcelableExtra(CanvasActivity.JSON_SAVE_LOCATION);

			File img = FileUtil.newExternalPicFile(this, "Canvas Images", System.currentTimeMillis() + ".png");
			FileUtil.copy(new File(uri.getPath()), img);
			// copy reports no errors, so a length mismatch is the only failure check. On a
			// mismatch the source image and JSON are left in place.
			if (img.length() != new File(uri.getPath()).length()) {
				Toast.makeText(this, "Bitmap could not be saved to gallery", Toast.LENGTH_LONG).show();
				return;
			}

			FileUtil.delete(new File(uri.getPath()));
			FileUtil.delete(new File(json.getPath()));

			showTestNoti(img);

			Toast.makeText(this, "Bitmap saved to gallery", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TtfFont.initAll(this);

		factory = new PlexiElementFactory(this);

		// The order of this array is the order of the list rows.
		testCases = new TestCase[] {
				new TestCase("Blank Canvas 272x340", 272, 340),
				new TestCase("Blank Canvas 400x400", 400, 400),
				new TestCase("Blank Canvas 400x600", 400, 600),
				new TestCase("Blank Canvas 600x800", 600, 800),
				new TestCase("Blank Canvas 800x1200", 800, 1200),
				new TestCase("Failed URL", "http://www.bbc.co.uk"),
				new TestTextInGroup(), new TestRasterInGroup(),
				new TestClosedPaths() };

		updateList(testCases);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		((TestCase) l.getAdapter().getItem(position)).run();
	}

	private void showTestNoti(File imageFile) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(imageFile), "image/*");
		// PendingIntent request code 0 and notification id 0 mean each new save replaces the
		// previous notification, and FLAG_AUTO_CANCEL dismisses it when tapped.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle("Canvas Image Saved");
		builder.setContentText("Click to view");
		builder.setSmallIcon(R.drawable.icon_element_swap_image_default);
		builder.setContentIntent(pIntent);
		Notification n = builder.build();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(0, n);
	}

	private void startActivity(int width, int height) {
		Intent intent = new Intent(getApplicationContext(), CanvasActivity.class);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		// All three launchers use request code 1, which onActivityResult does not inspect.
		startActivityForResult(intent, 1);
	}

	private void startActivity(String jsonStr) {
		File tmp = FileUtil.writeTempFile(this, jsonStr);

		Intent intent = new Intent(getApplicationContext(), CanvasActivity.class);
		intent.putExtra("uri", Uri.fromFile(tmp));
		startActivityForResult(intent, 1);
	}

	private void startActivityUrl(String url) {
		Intent intent = new Intent(getApplicationContext(), CanvasActivity.class);
		intent.putExtra("uri", Uri.parse(url));
		startActivityForResult(intent, 1);
	}

	private void updateList(TestCase[] tcs) {
		// ArrayAdapter labels each row with toString, which is the case name.
		setListAdapter(new ArrayAdapter<TestCase>(this, android.R.layout.simple_list_item_1, tcs));
	}
}
