/*
 * Checks that SignupValidator returns the matching error string for an empty email, an empty full
 * name and a five-character password, and returns null once each field is acceptable.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.TextView;

import com.dorvoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignupValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The validators read TextViews, so each input is wrapped in a fresh one.
     */
    private TextView field(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }

    @Test
    public void emptyFieldsAndShortPasswordsAreRefused() {
        assertEquals(context.getString(R.string.signup_input_error_email), SignupValidator.getEmailError(field("")));
        assertEquals(context.getString(R.string.signup_input_error_fullname), SignupValidator.getFullNameError(field("")));
        // Five characters are refused and six are accepted, so these two asserts fix the minimum
        // password length at six.
        assertEquals(context.getString(R.string.signup_input_error_pass), SignupValidator.getPasswordError(field("12345")));
        assertNull(SignupValidator.getPasswordError(field("123456")));
        assertNull(SignupValidator.getEmailError(field("someone@example.com")));
        assertNull(SignupValidator.getFullNameError(field("Some One")));
    }
}
