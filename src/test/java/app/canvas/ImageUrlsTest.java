/*
 * Checks ImageUrls against Content rows built by screen(). It covers which URL an image loads from
 * depending on its upload state and size, the crop query a landscape thumbnail gets, how bounds
 * are fitted, and how the gravatar URL is built.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageUrlsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Content screen(String url, int width, int height, int uploadState) {
        Content content = new Content();
        content.url = url;
        content.width = width;
        content.height = height;
        content.uploadState = uploadState;
        // Every row carries the same local file URI, so the asserts can tell the file path apart
        // from the server URL.
        content.imageFileUri = "file:///data/screen.png";
        return content;
    }

    @Test
    public void uploadedImagesLoadFromTheServerAndPendingOnesFromTheirFile() {
        String url = "http://127.0.0.1/img/abc.png?v=1";
        // UPLOAD_CANVAS counts as uploaded. A state-0 row with a known size returns the URL
        // unchanged, while one of unknown size (-1) gets a crop query joined with & because the
        // URL already has a query. An UPLOAD_IMAGE row loads from its file.
        assertTrue(ImageUrls.isUploaded(screen(url, 100, 200, ContentBase.UPLOAD_CANVAS)));
        assertEquals(url, ImageUrls.getImageUrl(context, screen(url, 100, 200, 0)));
        assertTrue(ImageUrls.getImageUrl(context, screen(url, -1, -1, 0)).startsWith(url + "&crop=320,"));
        assertEquals("file:///data/screen.png", ImageUrls.getImageUrl(context, screen(url, 100, 200, ContentBase.UPLOAD_IMAGE)));
        assertFalse(ImageUrls.isImageUrl("http://127.0.0.1/doc.json"));
    }

    @Test
    public void aLandscapeThumbGetsOnlyTheLandscapeCrop() {
        String url = "http://127.0.0.1/img/wide.png?v=1";
        // A 2000x1000 image is wider than tall, and the full expected query pins the crop,
        // offsets, scale, quality and width in their order.
        assertEquals(url + "&crop=320,offset-x0,offset-y0&dpr=1&fake=.png&quality=99&width=320",
                ImageUrls.getThumbUrl(context, screen(url, 2000, 1000, 0)));
    }

    @Test
    public void boundsKeepTheImageAspectWithinTheScreenCaps() {
        // A square 4000x4000 image must stay square and be shrunk to at most 2048 on a side.
        Rect bounds = ImageUrls.fitBounds(context, 4000, 4000);
        assertEquals(bounds.width(), bounds.height());
        assertTrue(bounds.width() <= 2048 && bounds.width() < 4000);
    }

    @Test
    public void gravatarHashesTheTrimmedLowerCaseEmail() {
        User user = new User();
        // The padded, mixed-case email must hash the same as its trimmed lower-case form.
        user.email = " SomeOne@Example.com ";
        assertEquals("http://127.0.0.1:8765/avatar/16d113840f999444259f73bac9ab8b10?s=200&r=pg&d=404",
                ImageUrls.getGravatarUrl(user));
    }
}
