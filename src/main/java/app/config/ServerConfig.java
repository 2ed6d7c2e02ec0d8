/*
 * Static server settings: string resource ids for the live server and image-upload URLs, a server
 * URL, and flags choosing a staging or live server.
 */
package app.config;

import com.dorvoto.R;

public class ServerConfig
{
	public static int marvelLiveServerRes = R.string.marvel_live_server;
	public static int easelLiveServerRes = R.string.easel_live_server;
	public static int imageUploadLiveUrlRes = R.string.image_upload_live_url;


	public static String serverUrl;
	public static boolean useStagingServer  = false;
	public static boolean useLiveServer     = false;
}
