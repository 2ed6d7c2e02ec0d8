/*
 * Covers SelectableItemAdapter's selection set and EmptyRecyclerViewLayout's choice of which child
 * to show. The adapter is an anonymous subclass with no rows and no view holders, which is enough
 * because the tests call only selection methods. JUnit builds a new instance of the class for each
 * test, so the two selection tests never share a selection.
 */
package com.dorvoto.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.db.entities.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The selection rules of the project and screen lists, and the empty state of the project list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListSelectionTest {

    /**
     * The view holder methods return null and 0 because no test lays out rows.
     */
    private final SelectableItemAdapter adapter = new SelectableItemAdapter() {
        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    };

    @Test
    public void toggledItemsAreKeptWhileTheyAreStillListed() {
        adapter.toggleSelection("a");
        adapter.toggleSelection("b");
        adapter.toggleSelection("c");
        // Toggling b a second time removes it, leaving a and c.
        adapter.toggleSelection("b");
        assertEquals(new HashSet<>(Arrays.asList("a", "c")), adapter.getSelectedItems());

        Content listed = new Content();
        listed.uuid = "c";
        // Setting items keeps only the selected keys that match a listed item's uuid, so a is
        // dropped, and a null list clears the selection.
        adapter.setItems(Collections.singletonList(listed));
        assertEquals(Collections.singleton("c"), adapter.getSelectedItems());
        adapter.setItems(null);
        assertTrue(adapter.getSelectedItems().isEmpty());

        // getStableId must give the same id for equal keys and different ids for x and y.
        assertEquals(adapter.getStableId("x"), adapter.getStableId("x"));
        assertNotEquals(adapter.getStableId("x"), adapter.getStableId("y"));
    }

    @Test
    public void aSelectedTargetReplacesTheLastOneAndNothingIsSelectedWhileDisabled() {
        adapter.selectItem("a");
        // selectItem replaces rather than adds, so after a and then b only b is left.
        adapter.selectItem("b");
        assertEquals(Collections.singleton("b"), adapter.getSelectedItems());

        adapter.setSelectionEnabled(false);
        // With selection disabled, b reads as not selected although it was picked, and the later
        // select and toggle calls add nothing.
        assertFalse(adapter.isItemSelected("b"));
        adapter.selectItem("c");
        adapter.toggleSelection("d");
        assertTrue(adapter.getSelectedItems().isEmpty());
    }

    @Test
    public void theEmptyStateLayoutShowsOnlyTheChosenChild() {
        EmptyRecyclerViewLayout layout = new EmptyRecyclerViewLayout(RuntimeEnvironment.getApplication(), null);
        View list = new View(RuntimeEnvironment.getApplication());
        View empty = new View(RuntimeEnvironment.getApplication());
        list.setId(1);
        empty.setId(2);
        layout.addView(list);
        layout.addView(empty);

        layout.setDisplayedId(2);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // -1 matches neither child's id, so the empty view is hidden too.
        layout.setDisplayedId(-1);
        assertEquals(View.GONE, empty.getVisibility());
    }
}
