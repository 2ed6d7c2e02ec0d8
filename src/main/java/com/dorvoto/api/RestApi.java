/*
 * Builds and sends the app's HTTP calls to two server roots through one shared OkHttpClient.
 * marvelRoot serves project, content, hotspot, comment, explore and account data, and easelRoot
 * serves canvas JSON. The single instance from get loads both roots from resources and the session
 * token from preferences. setMarvelToken and onSignOut change that token, and each request built
 * afterwards reads the new value through setToken. Every call method fills a fresh ApiRequest with
 * a URL from format, a body, success and error classes, and an optional JSON filter and timeouts,
 * then returns its Future or passes the outcome to a listener. Canvas calls first need the token
 * from getEaselToken, which they send in the X-Canvas-Auth header.
 */
package com.dorvoto.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.config.ServerConfig;
import com.squareup.okhttp.OkHttpClient;

import com.dorvoto.api.gson.AppLogin;
import com.dorvoto.api.gson.Error;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.EsSetCanvasId;
import com.dorvoto.api.gson.EsTokenResponse;
import com.dorvoto.api.gson.EsUploadRequest;
import com.dorvoto.api.gson.ImgUploadResponse;
import com.dorvoto.api.gson.PollResponse;
import com.dorvoto.api.gson.TokenResponse;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.explore.Comment;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.explore.ExploreResults;
import com.dorvoto.toolbox.ExploreList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RestApi {

    /**
     * Passed to setMultiPartImgPost by uploadLocalEaselImage, uploadContentImg and
     * uploadAppIconImg, so callers can follow a transfer as a running byte count.
     */
    public interface ProgressListener {
        void onUpdate(long bytesSentOrRecvd);
    }

    private Context context;
    /**
     * Null until the first get call, then reused for the rest of the process.
     */
    private static RestApi instance;
    /**
     * Every ApiRequest built here is given this client, so the constructor's timeouts and proxy
     * apply to all calls, and cancelAllRequests reaches them all.
     */
    private OkHttpClient client;
    /**
     * Public and reassigned by enableTestingProxy, so the root must be read after construction and
     * not cached earlier.
     */
    public String marvelRoot;
    public String easelRoot;
    private SharedPreferences prefs;

    /**
     * The session token is mirrored in the "token" preference and is null when signed out. Methods
     * that skip setToken send no token at all.
     */
    private String marvelToken;

    private RestApi(Context ctx) {
        context = ctx;
        // The roots come from string resources chosen by ServerConfig, so switching servers means
        // changing those resource ids, not this class.
        marvelRoot = context.getResources().getString(ServerConfig.marvelLiveServerRes);
        easelRoot = context.getResources().getString(ServerConfig.easelLiveServerRes);
        // Mode 0 is Context.MODE_PRIVATE. A null default leaves the instance signed out when
        // nothing has been stored yet.
        prefs = context.getSharedPreferences("token", 0);
        marvelToken = prefs.getString("token", null);
        client = new OkHttpClient();
        // In OkHttp a zero read or write timeout means no limit, so slow transfers are not cut
        // off. Calls that pass a TimeOuts value set their own limits on the request.
        client.setReadTimeout(0L, TimeUnit.SECONDS);
        client.setWriteTimeout(0L, TimeUnit.SECONDS);
        client.setConnectTimeout(36L, TimeUnit.SECONDS);
        // The proxy is set up only when both staging and live flags are true. enableTestingProxy
        // checks the same pair again.
        if(ServerConfig.useStagingServer && ServerConfig.useLiveServer){
            enableTestingProxy(client);
        }
    }

    private void enableTestingProxy(OkHttpClient client) {
        if(ServerConfig.useStagingServer && ServerConfig.useLiveServer){
            Log.i("RestApi", "Proxy has been enabled");
            // Both roots are replaced before any request exists, so every later format call builds
            // URLs against these hosts on port 8888.
            marvelRoot = "http://relay-one.example:8888";
            easelRoot = "http://relay-two.example:8888";
            // Every request on the shared client is routed through an HTTP proxy at
            // ServerConfig.serverUrl, port 8888.
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(ServerConfig.serverUrl, 8888));
            client.setProxy(proxy);
        }
    }

    // Replaces each {placeholder} in the path, in order, with the given params
    private String format(String root, String path, Object... params) {
        // The lazy pattern matches the shortest {...}, so
        // "/api/content/{content_id}/{project_id}/" with 42 and 7 becomes "/api/content/42/7/".
        // Extra params change nothing once the placeholders run out. Each param's text is a regex
        // replacement string, so a $ or backslash in it carries replacement meaning.
        for (Object p : params) {
            path = path.replaceFirst("\\{.*?\\}", p.toString());
        }
        return root + path;
    }

    /**
     * Only the application context is kept, so the long-lived instance holds no reference to the
     * caller's activity. A later call with another context still returns the first instance.
     */
    public static RestApi get(Context ctx) {
        if (instance == null) {
            instance = new RestApi(ctx.getApplicationContext());
        }
        return instance;
    }

    public final void cancelAllRequests() {
        // In OkHttp 2 this cancels queued and running calls whose tag equals "api-request". Calls
        // with any other tag keep going.
        client.cancel("api-request");
    }

    public void onSignOut() {
        // The token is cleared first, so nothing built from here on carries the old session.
        // In-flight calls are then cancelled.
        setMarvelToken(null);
        cancelAllRequests();
    }

    /**
     * readLine drops line terminators, so the lines are joined with no separator, for example
     * "{\n}" becomes "{}". InputStreamReader uses the platform default charset. On an IOException
     * the text read so far is returned, which is empty if the open failed.
     */
    public String fileToString(File file) {
        StringBuffer strContent = new StringBuffer("");
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            final InputStreamReader inputStreamReader = new InputStreamReader(fin);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String content;
            while ((content = bufferedReader.readLine()) != null) {
                strContent.append(content);
            }
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strContent.toString();
    }

    /**
     * This call must come before the canvas methods. Its EsTokenResponse is authorized by the
     * session token and supplies the token they put in X-Canvas-Auth. Project id and esCanvasId
     * fill the two placeholders in order.
     */
    public final ApiRequest.Future<EsTokenResponse> getEaselToken(Project project, Content content) {
        String url = format(marvelRoot, "/api/token/canvas/{project_id}/{es_canvas_id}/",
                project.id, content.esCanvasId);
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<EsTokenResponse> request = new ApiRequest<EsTokenResponse>(context, client);
        // The POST carries an empty string body, since the path alone identifies the canvas.
        request.setMethod("POST", url, "");
        request.setResponseClasses(EsTokenResponse.class, Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setToken(marvelToken);
        request.setLogoutOn403(false);
        return request.executeWithFuture();
    }

    /**
     * The success body comes back unparsed as a String. Error bodies are still read as Error.
     */
    public final ApiRequest.Future<String> serialGetCanvasJson(EsTokenResponse esToken, Content content) {
        String url = format(easelRoot, "/v1/canvas/{canvas_id}/", content.esCanvasId);
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<String> request = new ApiRequest<String>(context, client);

        request.setMethod("GET", url);
        request.setRawStringResponse(Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setHeader("X-Canvas-Auth", esToken.token);
        request.setLogoutOn403(false);

        return request.executeWithFuture();
    }

    /**
     * Same URL and header as serialGetCanvasJson, but with HEAD, so only status and headers come
     * back and the Future carries Void.
     */
    public final ApiRequest.Future<Void> serialHeadCanvasJson(EsTokenResponse esToken, Content content) {
        String url = format(easelRoot, "/v1/canvas/{canvas_id}/", content.esCanvasId);
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<Void> request = new ApiRequest<Void>(context, client);

        request.setMethod("HEAD", url);
        request.setRawStringResponse(Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setHeader("X-Canvas-Auth", esToken.token);
        request.setLogoutOn403(false);

        return request.executeWithFuture();
    }

    /**
     * The body is the canvas file's text from fileToString, with line breaks removed. Both the
     * canvas token and the session token are sent. No TimeOuts value is set here, so the request
     * keeps its own defaults.
     */
    public final ApiRequest.Future<Void> serialPostCanvasJson(EsTokenResponse esToken, Content content, File canvasFile) {
        String url = format(easelRoot, "/v1/canvas/", content.esCanvasId);
        ApiRequest<Void> request = new ApiRequest<Void>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("POST", url, fileToString(canvasFile), false);
        request.setHeader("X-Canvas-Auth", esToken.token);
        request.setResponseClasses(Void.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }


    /**
     * Same body and headers as serialPostCanvasJson, but with PUT against the canvas id URL.
     */
    public final ApiRequest.Future<Void> serialPutCanvasJson(EsTokenResponse esToken, Content content, File canvasFile) {
        String url = format(easelRoot, "/v1/canvas/{canvas_id}/", content.esCanvasId);
        ApiRequest<Void> request = new ApiRequest<Void>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("PUT", url, fileToString(canvasFile), false);
        request.setHeader("X-Canvas-Auth", esToken.token);
        request.setResponseClasses(Void.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    /**
     * The filename fills the {uuid} placeholder. Upload limits from TimeOuts.IMAGE_UPLOAD are used
     * instead of the JSON ones.
     */
    public final ApiRequest.Future<ImgUploadResponse> uploadLocalEaselImage(File imgFile, String filename, ProgressListener listener) {
        String url = format(marvelRoot, "/api/content/canvas/upload/{uuid}/", filename);
        TimeOuts timeOut = TimeOuts.IMAGE_UPLOAD;
        ApiRequest<ImgUploadResponse> request = new ApiRequest<ImgUploadResponse>(context, client);
        request.setMultiPartImgPost(url, imgFile, listener);
        request.setToken(marvelToken);
        request.setRawStringResponse(Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setLogoutOn403(false);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<ImgUploadResponse> uploadRemoteEaselImage(Uri uri, String filename) {
        // format with no params just joins root and path. The server gets the URI as text inside
        // EsUploadRequest, not the image bytes.
        String url = format(marvelRoot, "/api/content/canvas/upload-from-url/");
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<ImgUploadResponse> request = new ApiRequest<ImgUploadResponse>(context, client);
        request.setMethod("POST", url, new EsUploadRequest(uri.toString(), filename));
        request.setToken(marvelToken);
        request.setRawStringResponse(Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setLogoutOn403(false);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<PollResponse> serialGetProjectDeltas(Project proj) {
        // The id comes from proj.getServerId(). The poll uses the request's default timeouts, as
        // it sets none.
        String url = format(marvelRoot, "/api/content/poll/{projectId}/", proj.getServerId() );
        ApiRequest<PollResponse> request = new ApiRequest<PollResponse>(context, client);
        request.setMethod("GET", url);
        request.setResponseClasses(PollResponse.class, com.dorvoto.api.gson.Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }


    /**
     * Synchronous methods
     */

    public final ApiRequest.Future<HotSpot> serialPostHotspot(Project project, Content content, HotSpot hotspot) {
        // Clones go to the duplicate endpoint, other hotspots to the plain one. Both are keyed by
        // the project's server id.
        String url;
        if (hotspot.isClone()) {
            url = format(marvelRoot, "/api/hotspot/duplicate/{project_id}/", project.getServerId());
        } else {
            url = format(marvelRoot, "/api/hotspot/{project_id}/", project.getServerId());
        }
        // The passed hotspot is changed in place before it is serialized, so the caller's object
        // keeps the local content id as its owner afterwards.
        hotspot.imgOwnerFk = content.id;
        ApiRequest<HotSpot> request = new ApiRequest<HotSpot>(context, client);
        // The filter gets the content's server id, while imgOwnerFk above holds the local id.
        request.setJsonFilter(new JsonFilters.HotspotFilter(content.getServerId()));
        // The hotspot's parent is passed alongside the hotspot as the request's context object.
        request.setMethod("POST", url, hotspot.getParent(), hotspot);
        request.setResponseClasses(HotSpot.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    /**
     * Posts to the same create-meta endpoint, with the same filter and classes, as
     * serialPostContentMeta.
     */
    public final ApiRequest.Future<Content> serialPostContentRemote(Project project, Content content) {
        String url = format(marvelRoot, "/api/content/create/meta/{project_id}/",
                project.getServerId());
        ApiRequest<Content> request = new ApiRequest<Content>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("POST", url, project, content);
        request.setResponseClasses(Content.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<Content> serialPostContentMeta(Project project, Content content) {
        String url = format(marvelRoot, "/api/content/create/meta/{project_id}/",
                project.getServerId());
        ApiRequest<Content> request = new ApiRequest<Content>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("POST", url, project, content);
        request.setResponseClasses(Content.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    /**
     * The body holds the local content id and project id. The answer is parsed as Content through
     * the content filter.
     */
    public final ApiRequest.Future<Content> serialInitEsCanvasId(Content content, Project project) {
        String url = format(marvelRoot, "/api/canvas/set-canvas-id/");
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<Content> request = new ApiRequest<Content>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("POST", url, new EsSetCanvasId(content.id, project.id));
        request.setResponseClasses(Content.class, Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<Content> serialGetContent(Project project, long serverId) {
        // The content's server id comes first and project.id second, matching the placeholder
        // order, so swapping the arguments would request the wrong resource.
        String url = format(marvelRoot, "/api/content/{content_id}/{project_id}/", serverId, project.id);
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<Content> request = new ApiRequest<Content>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("GET", url);
        request.setResponseClasses(Content.class, Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    /**
     * App icons share the content create-meta endpoint and filter. Only the body and response
     * class are AppIcon.
     */
    public final ApiRequest.Future<AppIcon> serialPostAppIconMeta(Project project, AppIcon appIcon) {
        String url = format(marvelRoot, "/api/content/create/meta/{project_id}/",
                project.getServerId());
        ApiRequest<AppIcon> request = new ApiRequest<AppIcon>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("POST", url, project, appIcon);
        request.setResponseClasses(AppIcon.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<AppIcon> serialGetAppIcon(Project project, long serverId) {
        // Same endpoint and order as serialGetContent, with the answer parsed as AppIcon.
        String url = format(marvelRoot, "/api/content/{content_id}/{project_id}/",
                serverId, project.id);
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<AppIcon> request = new ApiRequest<AppIcon>(context, client);
        request.setJsonFilter(new JsonFilters.ContentFilter());
        request.setMethod("GET", url);
        request.setResponseClasses(AppIcon.class, Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    /**
     * Looks a project up by its server id with the session token. The listener form of
     * getProjectDetail below does the same.
     */
    public final ApiRequest.Future<Project> serialGetProjectDetail(long projectId) {
        String url = format(marvelRoot, "/api/project/{projectId}/", projectId);
        ApiRequest<Project> request = new ApiRequest<Project>(context, client);
        request.setJsonFilter(new JsonFilters.ProjectFilter());
        request.setMethod("GET", url);
        request.setResponseClasses(Project.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<Void> serialDeleteHotspot(Project project, HotSpot hotSpot) {
        String url;

        // Delete follows the same clone split as serialPostHotspot, adding the hotspot's server id
        // as a second path segment.
        if (hotSpot.isClone()) {
            url = format(marvelRoot, "/api/hotspot/duplicate/{project_id}/{hotspot_id}/",
                    project.getServerId(), hotSpot.getServerId());
        } else {
            url = format(marvelRoot, "/api/hotspot/{project_id}/{hotspot_id}/",
                    project.getServerId(), hotSpot.getServerId());
        }
        ApiRequest<Void> request = new ApiRequest<Void>(context, client);
        request.setMethod("DELETE", url, hotSpot.getParent(), hotSpot);
        request.setResponseClasses(Void.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<Project[]> syncMergeProjects(Project[] projects) {
        // The whole local project array is sent in one POST, with null as the parent argument. The
        // server's merged list comes back as Project[] through the list filter.
        String url = format(marvelRoot, "/api/project/offline/");
        TimeOuts timeOut = TimeOuts.JSON_API_SYNC;
        ApiRequest<Project[]> request = new ApiRequest<Project[]>(context, client);
        request.setJsonFilter(new JsonFilters.ProjectListFilter());
        request.setMethod("POST", url, null, projects);
        request.setResponseClasses(Project[].class, Error.class);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    /**
     * setResponseClasses before setMethod here shows the two setters can be called in either order
     * before execute.
     */
    public final ApiRequest.Future<Project[]> serialGetAllProjects() {
        String url = format(marvelRoot, "/api/project/all/");
        ApiRequest<Project[]> request = new ApiRequest<Project[]>(context, client);
        request.setJsonFilter(new JsonFilters.ProjectListFilter());
        request.setResponseClasses(Project[].class, Error.class);
        request.setMethod("GET", url);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<Content> uploadContentImg(File srcFile, Project project, Content content, ProgressListener progListener) {
        // The uuid and seq travel as extra multipart fields next to the "file" part. The part's
        // filename is content.name, and the URL uses the local project.id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uuid", content.uuid);
        params.put("seq", String.valueOf(content.seq));
        String url = format(marvelRoot, "/api/content/upload/desktop/{id}/", project.id);
        ApiRequest<Content> request = new ApiRequest<Content>(context, client);
        request.setResponseClasses(Content.class, Error.class);
        TimeOuts timeOut = TimeOuts.IMAGE_UPLOAD;
        request.setMultiPartImgPost(url, srcFile, "file", content.name, params, progListener);
        request.setToken(marvelToken);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setLogoutOn403(false);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<AppIcon> uploadAppIconImg(File srcFile, Project project, AppIcon appIcon, ProgressListener progListener) {
        // Same multipart form as uploadContentImg, but with only a uuid field and the icon
        // endpoint.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uuid", appIcon.uuid);
        String url = format(marvelRoot, "/api/content/upload/desktop/icon/{id}/", project.id);
        ApiRequest<AppIcon> request = new ApiRequest<AppIcon>(context, client);
        request.setResponseClasses(AppIcon.class, Error.class);
        TimeOuts timeOut = TimeOuts.IMAGE_UPLOAD;
        request.setMultiPartImgPost(url, srcFile, "file", appIcon.name, params, progListener);
        request.setToken(marvelToken);
        request.setTimeout(timeOut.getReadSeconds(), timeOut.getWriteSeconds(), timeOut.getConnSeconds());
        request.setLogoutOn403(false);
        return request.executeWithFuture();
    }

    /**
     * One page of a list of public projects, counted from 0. Sent without the session token.
     */
    public final ApiRequest.Future<ExploreResults> serialLoadExploreList(ExploreList list, int page) {
        // The enum constant's name is lower-cased into the path, and page goes into the query. A
        // constant X with page 2 gives "/api/explore/x/?page=2".
        String url = format(marvelRoot, "/api/explore/{list}/?page={page}", list.name().toLowerCase(), page);
        ApiRequest<ExploreResults> request = new ApiRequest<ExploreResults>(context, client);
        request.setJsonFilter(new JsonFilters.ExploreResultFilter());
        request.setMethod("GET", url);
        request.setResponseClasses(ExploreResults.class, Error.class);
        return request.executeWithFuture();
    }

    public final ApiRequest.Future<Comment[]> serialLoadComments(ExploreData exploreData) {
        // Keyed by the project's uuid, not a numeric id. No session token is sent.
        String url = format(marvelRoot, "/api/comment/{project_uuid}/", exploreData.uuid);
        ApiRequest<Comment[]> request = new ApiRequest<Comment[]>(context, client);
        request.setMethod("GET", url);
        request.setResponseClasses(Comment[].class, Error.class);
        return request.executeWithFuture();
    }

    /**
     * The comment carries its message and project uuid; the server answers with the stored
     * comment and its author.
     */
    public final ApiRequest.Future<Comment> serialPostComment(ExploreData exploreData, Comment comment) {
        // Only the comment goes in the body. The exploreData argument does not reach the request.
        String url = format(marvelRoot, "/api/comment/");
        ApiRequest<Comment> request = new ApiRequest<Comment>(context, client);
        request.setMethod("POST", url, comment);
        request.setResponseClasses(Comment.class, Error.class);
        request.setToken(marvelToken);
        return request.executeWithFuture();
    }

    /**
     * Non-synchronous methods
     */

    public final void doAppLogin(String user, String pass, ApiListener<TokenResponse, ErrorSignIn> listener) {
        // No token is sent, since this call obtains one. The unused name slot of AppLogin is null,
        // and failures parse as ErrorSignIn.
        String url = format(marvelRoot, "/api/loginApp/");
        ApiRequest<TokenResponse> request = new ApiRequest<TokenResponse>(context, client);
        request.setMethod("POST", url, new AppLogin(user, pass, null));
        request.setResponseClasses(TokenResponse.class, ErrorSignIn.class);
        request.executeWithListener(listener);
    }

    /**
     * The same AppLogin body carries email, password and display name. The response adds user data
     * to the token.
     */
    public final void doAppCreate(String email, String pass, String name, ApiListener<UserTokenResponse, ErrorSignIn> listener) {
        String url = format(marvelRoot, "/api/account/appCreate/");
        ApiRequest<UserTokenResponse> request = new ApiRequest<UserTokenResponse>(context, client);
        request.setMethod("POST", url, new AppLogin(email, pass, name));
        request.setResponseClasses(UserTokenResponse.class, ErrorSignIn.class);
        request.executeWithListener(listener);
    }

    /**
     * Only the email is filled in AppLogin. A success has no body, so the listener gets Void.
     */
    public final void doForgotPass(String email, ApiListener<Void, ErrorSignIn> listener) {
        String url = format(marvelRoot, "/api/account/password/forgot/");
        ApiRequest<Void> request = new ApiRequest<Void>(context, client);
        request.setMethod("POST", url, new AppLogin(email, null, null));
        request.setResponseClasses(Void.class, ErrorSignIn.class);
        request.executeWithListener(listener);
    }

    public final void getProjectDetail(String vanityHash, ApiListener<Project, Error> listener) {
        // Fetches by the public vanity hash and sends no token, unlike the overload below.
        String url = format(marvelRoot, "/api/prototype/{vanityHash}/", vanityHash);
        ApiRequest<Project> request = new ApiRequest<Project>(context, client);
        request.setJsonFilter(new JsonFilters.ProjectFilter());
        request.setMethod("GET", url);
        request.setResponseClasses(Project.class, Error.class);
        request.executeWithListener(listener);
    }

    public final void getProjectDetail(long serverId, ApiListener<Project, Error> listener) {
        // Same result type as the vanity-hash form, but keyed by server id and sent with the
        // session token.
        String url = format(marvelRoot, "/api/project/{projectId}/", serverId);
        ApiRequest<Project> request = new ApiRequest<Project>(context, client);
        request.setJsonFilter(new JsonFilters.ProjectFilter());
        request.setMethod("GET", url);
        request.setResponseClasses(Project.class, Error.class);
        request.setToken(marvelToken);
        request.executeWithListener(listener);
    }

    public final void getUser(ApiListener<User, Error> listener) {
        // The current account is identified only by the token, so this needs setMarvelToken to
        // have been called with a valid value.
        String url = format(marvelRoot, "/api/user/");
        ApiRequest<User> request = new ApiRequest<User>(context, client);
        request.setMethod("GET", url);
        request.setResponseClasses(User.class, Error.class);
        request.setToken(marvelToken);
        request.executeWithListener(listener);
    }

    public void setMarvelToken(String token) {
        // The field changes before the write, so requests built from here on use the new value. In
        // Android, putString with null removes the key, so after sign-out the constructor reads
        // null. commit writes synchronously.
        this.marvelToken = token;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("token", token);
        edit.commit();
    }
}
