package app.canvas;

import android.content.Context;
import android.net.Uri;

import com.dorvoto.api.RestApi;
import com.dorvoto.canvas.Configuration;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * The canvas editor's configuration for this app, set by DorvoTo when the process starts.
 */
public class CanvasConfiguration extends Configuration {

    private Context context;

    public CanvasConfiguration(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A document on the canvas server (CanvasUris' address ends in the screen's canvas id) is
     * fetched with the canvas token the backend gives for that screen.
     */
    @Override
    public String onLoadCanvasUri(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return super.onLoadCanvasUri(uri);
        }
        DbHelper dbHelper = DbHelper.get(context);
        try {
            Content content = dbHelper.getContentDao().queryForEq("esCanvasId", uri.getLastPathSegment()).get(0);
            Project project = dbHelper.getProjectDao().findByUuid(content.getParentUid());
            RestApi restApi = RestApi.get(context);
            return restApi.serialGetCanvasJson(restApi.getEaselToken(project, content).get(), content).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        } finally {
            DbHelper.releaseHelper();
        }
    }
}
