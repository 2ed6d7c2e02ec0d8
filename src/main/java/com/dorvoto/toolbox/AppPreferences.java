/*
 * Reads and writes app settings and per-project flags in two private SharedPreferences files, each
 * opened once and kept in a static field. Every setter saves with commit, which writes to disk
 * before returning. Each getter supplies its own default when a key is absent, so removing a key
 * brings that default back.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvoto.db.entities.Project;

public class AppPreferences {
    private static SharedPreferences projectPrefs;
    private static SharedPreferences appPrefs;

    /**
     * The application context is used so the static field holds no activity.
     */
    private static SharedPreferences getPlayedPrefs(Context context) {
        if (projectPrefs == null) {
            projectPrefs = context.getApplicationContext().getSharedPreferences("played-prefs", Context.MODE_PRIVATE);
        }
        return projectPrefs;
    }

    private static SharedPreferences geAppPrefs(Context context) {
        if (appPrefs == null) {
            appPrefs = context.getApplicationContext().getSharedPreferences("app-prefS", Context.MODE_PRIVATE);
        }
        return appPrefs;
    }

    public static boolean optimizeImageSizes(Context context) {
        return geAppPrefs(context).getBoolean("optimize-images", true);
    }

    public static void setOptimizeImageSizes(Context context, boolean optimizeImageSizes) {
        SharedPreferences.Editor editor = geAppPrefs(context).edit();
        editor.putBoolean("optimize-images", optimizeImageSizes);
        editor.commit();
    }

    public static boolean immersivePlayback(Context context) {
        return geAppPrefs(context).getBoolean("immersive-playback", true);
    }

    public static void setImmersivePlayback(Context context, boolean immersivePlayback) {
        SharedPreferences.Editor editor = geAppPrefs(context).edit();
        editor.putBoolean("immersive-playback", immersivePlayback);
        editor.commit();
    }

    public static boolean useDeviceCamera(Context context) {
        return geAppPrefs(context).getBoolean("use-device-camera", false);
    }

    public static void setUseDeviceCamera(Context context, boolean useDeviceCamera) {
        SharedPreferences.Editor editor = geAppPrefs(context).edit();
        editor.putBoolean("use-device-camera", useDeviceCamera);
        editor.commit();
    }

    public static boolean popMigrationAccepted(Context context) {
        return geAppPrefs(context).getBoolean("pop-migration-accepted", false);
    }

    public static void setPopMigrationAccepted(Context context, boolean accepted) {
        SharedPreferences.Editor editor = geAppPrefs(context).edit();
        editor.putBoolean("pop-migration-accepted", accepted);
        editor.commit();
    }

    public static boolean shouldShowSharedTab(Context context) {
        return geAppPrefs(context).getBoolean("show-shared-tab", false);
    }

    public static void activateShareTab(Context context) {
        // Writes only while the flag is still false; nothing here turns it off again.
        if (!shouldShowSharedTab(context)) {
            SharedPreferences.Editor editor = geAppPrefs(context).edit();
            editor.putBoolean("show-shared-tab", true);
            editor.commit();
        }
    }

    /**
     * Returns true only the first time for a key and stores false at once: owners see the help
     * once per project uuid, everyone else once in total.
     */
    public static boolean showPlayerHelpAndFlag(Context context, Project project, boolean isOwner) {
        String key = isOwner ? "shown-" + project.uuid : "shown-global";
        boolean value = getPlayedPrefs(context).getBoolean(key, true);
        if (value) {
            SharedPreferences.Editor editor = getPlayedPrefs(context).edit();
            editor.putBoolean(key, false);
            editor.commit();
        }
        return value;
    }

    public static boolean showCreateProjectHints(Context context, Project project) {
        String key = "show-hints-" + project.uuid;
        return getPlayedPrefs(context).getBoolean(key, false);
    }

    public static void setShowCreateHints(Context context, Project project, boolean show) {
        String key = "show-hints-" + project.uuid;
        SharedPreferences prefs = getPlayedPrefs(context);
        SharedPreferences.Editor editor = getPlayedPrefs(context).edit();
        // Hiding removes the key rather than storing false, because the getter already defaults to
        // false; showing stores true.
        if (!show && prefs.contains(key)) {
            editor.remove(key);
        }
        if (show) {
            editor.putBoolean(key, true);
        }
        editor.commit();
    }
}
