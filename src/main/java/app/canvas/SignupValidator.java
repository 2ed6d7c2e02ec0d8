/*
 * Checks signup form fields and returns a localized error message for an invalid field, or null
 * when the field passes.
 */
package app.canvas;

import android.widget.TextView;

import com.dorvoto.R;

public class SignupValidator {

	public static String getEmailError(TextView view) {
		String value = view.getText().toString();
		if (value.length() == 0) {
			return view.getContext().getString(R.string.signup_input_error_email);
		}
		return null;
	}

	public static String getPasswordError(TextView view) {
		String value = view.getText().toString();
		// Any password shorter than six characters, including an empty one, gets the error.
		if (value.length() == 0 || value.length() < 6) {
			return view.getContext().getString(R.string.signup_input_error_pass);
		}
		return null;
	}

	public static String getFullNameError(TextView view) {
		String value = view.getText().toString();
		if (value.length() == 0) {
			return view.getContext().getString(R.string.signup_input_error_fullname);
		}
		return null;
	}

}
