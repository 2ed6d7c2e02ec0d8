/*
 * Inflates the app's own layouts under AppTheme and checks what the custom widgets take from XML:
 * InputField's hint, input type and link text, and its error colour. It also checks the width that
 * a TransitionItem works out from its height ratio. The last test checks that changing a ratio in
 * code asks for a new layout.
 */
package com.dorvoto.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The widgets read their XML attributes by index through R.styleable, so these check
 * that the indices land on the attributes the layouts set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StyledAttributesTest {

    /**
     * The ContextThemeWrapper applies AppTheme, so the theme attributes the layouts refer to can
     * resolve during inflation.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void inputFieldTakesHintInputTypeAndButtonTextFromXml() {
        // Inflated with a null parent, so the root's XML layout params are dropped; the test only
        // looks up children.
        View root = LayoutInflater.from(context).inflate(R.layout.activity_signin_email, null);
        InputField password = (InputField) root.findViewById(R.id.password_field);

        TextView link = (TextView) password.findViewById(R.id.button_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("Forgot?", link.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                password.getEditText().getInputType());
        // The hint is read from the TextInputLayout child input_layout, not from the EditText.
        assertEquals("Password", password.<android.support.design.widget.TextInputLayout>findViewById(
                R.id.input_layout).getHint().toString());

        // The error state (R.attr.input_error) turns the line under the field red.
        password.setError("Wrong password");
        TextView subText = (TextView) password.findViewById(R.id.additional_text);
        // The resolved colour int is compared with the sub-text's current text colour.
        assertEquals(ContextCompat.getColor(context, R.color.input_error_red), subText.getCurrentTextColor());
    }

    @Test
    public void transitionItemTakesItsHeightRatioFromXml() {
        View item = LayoutInflater.from(context).inflate(R.layout.listitem_link_transition, null);

        // The width is left unspecified and the height is exactly 40, so the measured width can
        // come only from the ratio.
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));

        // heightRatio 0.4 in the layout: a 40 px high item is 100 px wide.
        assertEquals(100, item.getMeasuredWidth());
    }

    @Test
    public void aNewHeightRatioIsMeasuredAgain() {
        ImageGridItem screen = (ImageGridItem) LayoutInflater.from(context).inflate(R.layout.listitem_project_screen, null);
        TransitionItem transition = (TransitionItem) LayoutInflater.from(context).inflate(R.layout.listitem_link_transition, null);
        for (View item : new View[]{screen, transition}) {
            // A heightMeasureSpec of 0 has mode UNSPECIFIED and size 0, with the width fixed at
            // 100. The layout call that follows clears the pending layout request, so
            // isLayoutRequested below is true only if a setter asks for a new one.
            item.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0);
            item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        }

        screen.setAspectRatio(1, 2);
        transition.setLayoutHeightRatio(2);

        assertTrue(screen.isLayoutRequested());
        assertTrue(transition.isLayoutRequested());
    }
}
