/*
 * Reads session data from the app's default shared preferences: the stored email, and whether any
 * of five session keys has ever been written. Both methods are static and need only a Context.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//-------------------------------------------------------------------------------------------------
public class SessionPrefs
{
    //---------------------------------------------------------------------------------------------
    public static String getEmail(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no email has been stored.
        return preferences.getString("com.woomoo.pop.pref.EMAIL", null);
    }

    //---------------------------------------------------------------------------------------------
    public static boolean hasSavedSession(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // True if at least one of the five keys is present, whatever value it holds.
        return preferences.contains("com.woomoo.pop.pref.FIRST_TIME_LAUNCH") ||
            preferences.contains("com.woomoo.pop.pref.FIRST_TIME_PREVIEW") ||
            preferences.contains("com.woomoo.pop.pref.EMAIL") ||
            preferences.contains("com.woomoo.pop.pref.CURRENT_USER_ID") ||
            preferences.contains("com.woomoo.pop.pref.SOCKET_ID");
    }
}
