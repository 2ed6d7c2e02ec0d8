package com.dorvoto.ui.widgets;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.dorvoto.db.entities.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A list adapter whose rows are entities known by uuid: it keeps the selected uuids, one
 * "current" uuid, and a stable long id per uuid.
 */
public abstract class SelectableItemAdapter extends RecyclerView.Adapter<SelectableItemAdapter.SelectableViewHolder> {

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        public SelectableViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final HashSet<String> selected = new HashSet<>();
    private final Map<String, Long> stableIds = new HashMap<>();
    private boolean selectionEnabled = true;
    private String currentUuid;

    /**
     * The same uuid always gets the same id, and two uuids never share one.
     */
    public long getStableId(String uuid) {
        Long id = stableIds.get(uuid);
        if (id == null) {
            id = (long) stableIds.size();
            stableIds.put(uuid, id);
        }
        return id;
    }

    /**
     * While disabled nothing can be selected, and turning it off clears the selection.
     */
    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
        if (!enabled) {
            selected.clear();
        }
    }

    public boolean isItemSelected(String uuid) {
        return selected.contains(uuid);
    }

    public void toggleSelection(String uuid) {
        if (!selected.remove(uuid) && selectionEnabled) {
            selected.add(uuid);
        }
        notifyDataSetChanged();
    }

    /**
     * Makes this uuid the only one selected.
     */
    public void selectItem(String uuid) {
        if (selectionEnabled) {
            selected.clear();
            selected.add(uuid);
            notifyDataSetChanged();
        }
    }

    public HashSet<String> getSelectedItems() {
        return new HashSet<>(selected);
    }

    /**
     * Drops the selected uuids that are not in the given set.
     */
    public void retainSelection(Set<String> uuids) {
        selected.retainAll(uuids);
    }

    public void clearSelection() {
        selected.clear();
    }

    /**
     * The rows now shown: selections of rows that are gone are dropped, and a null list clears the
     * selection.
     */
    public void setItems(Collection<? extends Entity> items) {
        if (items == null) {
            clearSelection();
        } else {
            Set<String> uuids = new HashSet<>();
            for (Entity item : items) {
                uuids.add(item.uuid);
            }
            retainSelection(uuids);
        }
    }

    public void setCurrentUuid(String uuid) {
        currentUuid = uuid;
    }

    public boolean isCurrent(String uuid) {
        return TextUtils.equals(currentUuid, uuid);
    }
}
