/*
 * Layers a search bar over a base Toolbar and opens or closes it, optionally with a circular
 * reveal centred on the search action button. Registered listeners hear open, close and text
 * changes. Listeners that implement OnSearchListener also receive the text when the keyboard's
 * search action fires. The bar's visibility is the open state, and closeReveal tracks a running
 * close animation so that open can cancel it without the bar then being hidden.
 */
package com.dorvoto.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvoto.R;

import java.util.ArrayList;
import java.util.List;

public class SearchToolbar extends FrameLayout {
    public interface SearchListener {
        void onSearchOpened();

        void onSearchTextChange(String text);

        void onSearchClosed();
    }

    /**
     * A SearchListener that also hears the keyboard's search action.
     */
    public interface OnSearchListener extends SearchListener {
        void onSearchTextConfirmed(String text);
    }

    private Toolbar baseToolbar;
    private View backButton;
    /**
     * Listeners in registration order, without duplicates.
     */
    private List<SearchListener> listeners = new ArrayList<SearchListener>();
    private InputMethodManager inputMethodManager;
    private TextView searchView;
    private View searchBar;
    private View clearButton;
    /**
     * The running close animation, or null. Its end hides the bar only while it is still this
     * field's value.
     */
    private Animator closeReveal;

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_search_toolbar, this);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        backButton = findViewById(R.id.back_button);
        clearButton = findViewById(R.id.clear_button);
        baseToolbar = (Toolbar) findViewById(R.id.baseToolbar);
        searchBar = findViewById(R.id.searchBar);
        searchView = (TextView) findViewById(R.id.searchView);

        searchView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = s.toString();
                boolean hasText = searchText.length() > 0;

                // Changes are reported only while the bar is visible, so edits on a closed bar
                // stay silent.
                if (searchBar.getVisibility() == View.VISIBLE) {
                    for (SearchListener listener : listeners) {
                        listener.onSearchTextChange(searchText);
                    }
                }
                // The clear button shows only while there is text.
                SearchToolbar.this.clearButton.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns false for any other editor action, leaving it to default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                for (SearchListener listener : listeners) {
                    if (listener instanceof OnSearchListener) {
                        ((OnSearchListener) listener).onSearchTextConfirmed(v.getText().toString());
                    }
                }
                return true;
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which reports an empty string to
                // listeners while the bar is open.
                searchView.setText("");
                clearButton.setVisibility(View.INVISIBLE);
            }

        });
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                close(true);
            }
        });
    }

    /**
     * Returns the centre of the action_search view in this view's coordinates. A 48x48 button at
     * screen 900,60 has centre 924,84; with this view at 0,24 the result is 924,60. Without that
     * view it uses the middle of the right edge.
     */
    private Point getRevealCenterX() {
        View actionButton = findViewById(R.id.action_search);

        if (actionButton != null) {
            int[] actionButtonLocation = new int[2];
            actionButton.getLocationOnScreen(actionButtonLocation);

            int cx = actionButtonLocation[0] + actionButton.getWidth() / 2;
            int cy = actionButtonLocation[1] + actionButton.getHeight() / 2;

            int[] searchToolbarLocation = new int[2];
            getLocationOnScreen(searchToolbarLocation);

            int searchToolbarOriginX = searchToolbarLocation[0];
            int searchToolbarOriginY = searchToolbarLocation[1];

            return new Point(cx - searchToolbarOriginX, cy - searchToolbarOriginY);
        } else {
            return new Point(getWidth(), getHeight() / 2);
        }
    }

    /**
     * Ignores a listener that is already registered, judged by equals.
     */
    public void addSearchListener(SearchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addOnSearchListener(OnSearchListener listener) {
        addSearchListener(listener);
    }

    public void showSearch(boolean animate) {
        open(animate);
    }

    /**
     * Opens the bar holding the given text.
     */
    public void showSearch(boolean animate, String text) {
        // The text is set after opening, so listeners receive it through onSearchTextChange.
        open(animate);
        searchView.setText(text);
    }

    /**
     * Does nothing when closed. Listeners hear onSearchClosed at once, before any animation ends.
     * With animation the bar stays visible until the reveal finishes, so the text reset below is
     * also reported as an empty change; without animation the bar is hidden first and the reset is
     * silent.
     */
    public void close(boolean animate) {
        if (isOpen()) {
            if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Point revealOrigin = getRevealCenterX();
                // The reveal starts at the view's width and shrinks to zero around the action
                // button.
                float startRadius = (float) getWidth();
                float endRadius = 0.0f;
                Animator reveal = ViewAnimationUtils.createCircularReveal(searchBar, revealOrigin.x, revealOrigin.y, startRadius, endRadius);
                reveal.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        if (closeReveal == animation) {
                            closeReveal = null;
                            searchBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                closeReveal = reveal;
                reveal.start();
            } else {
                searchBar.setVisibility(View.INVISIBLE);
            }
            for (SearchListener listener : listeners) {
                listener.onSearchClosed();
            }
            searchView.setText("");
            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    public boolean isOpen() {
        return searchBar.getVisibility() == View.VISIBLE;
    }

    public Toolbar getBaseToolbar() {
        return baseToolbar;
    }

    public void removeSearchListener(SearchListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clears closeReveal before cancelling it, because cancelling fires the end callback, which
     * would otherwise hide the bar. A bar in mid-close is still VISIBLE, so the closing flag
     * forces the open path to run again.
     */
    public void open(boolean animate) {
        boolean closing = closeReveal != null;
        if (closing) {
            Animator pending = closeReveal;
            closeReveal = null;
            pending.cancel();
        }
        if (!isOpen() || closing) {
            if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Point revealOrigin = getRevealCenterX();
                Animator reveal = ViewAnimationUtils.createCircularReveal(searchBar, revealOrigin.x, revealOrigin.y, 0, getWidth());
                reveal.start();
            }
            // isOpen is true from here on, whether or not the reveal runs.
            searchBar.setVisibility(View.VISIBLE);

            for (SearchListener listener : listeners) {
                listener.onSearchOpened();
            }
            // Focuses the field before showing the keyboard so that typing goes into it.
            searchView.requestFocus();
            inputMethodManager.showSoftInput(searchView, 0);
        }
    }
}
