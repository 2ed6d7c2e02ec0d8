/*
 * Checks how TimeSince.get words the time since a date, long or short, through a helper that
 * backdates the current time by a given span.
 */
package com.dorvoto.toolbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeSinceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String ago(long millis, boolean shortString) {
        return TimeSince.get(context, new Date(System.currentTimeMillis() - millis), shortString);
    }

    @Test
    public void picksTheLargestWholeUnit() {
        // 45 days rounds down to one whole month, and in the short form 3 days and 1 hour drop the
        // hour.
        assertEquals("1 month ago", ago(45 * TimeSince.DAYS_MILLIS, false));
        assertEquals("3d", ago(3 * TimeSince.DAYS_MILLIS + TimeSince.HOURS_MILLIS, true));
        assertEquals("just now", ago(30 * 1000, false));
        // A date one day in the future reads as "just now", and a null date gives an empty string.
        assertEquals("just now", ago(-TimeSince.DAYS_MILLIS, false));
        assertEquals("", TimeSince.get(context, null, false));
    }
}
