/*
 * Shows each tag name as a toggleable TextView in a RecyclerView and records which tag ids are
 * switched on. tagNames and tagIds are parallel lists read at the same position, and the item
 * count comes from tagNames alone, so tagIds must be at least as long. Selection lives in one
 * id-keyed set that every bind reads back, so a recycled row shows the state of the tag it now
 * holds rather than the one it held before.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.callebex.n2ping.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Feedback tags as toggle buttons; getSelectedTags holds the ids of the selected ones, in the
 * order they were picked.
 */
public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagHolder> {
    private final Context context;
    private final List tagNames;
    private final List tagIds;
    /**
     * LinkedHashSet keeps pick order and holds each id once; a tag that is unpicked and picked
     * again moves to the end.
     */
    private final Set<String> selectedTags = new LinkedHashSet<>();

    public TagAdapter(Context context, List tagNames, List tagIds) {
        this.context = context;
        this.tagNames = tagNames;
        this.tagIds = tagIds;
    }

    /**
     * Returns the live set itself, so callers also see later toggles.
     */
    public Set getSelectedTags() {
        return selectedTags;
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagHolder(LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(TagHolder holder, int position) {
        final String id = (String) tagIds.get(position);
        TextView tagView = (TextView) holder.itemView;
        tagView.setText((String) tagNames.get(position));
        tagView.setSelected(selectedTags.contains(id));
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the id was absent, so one click toggles: a selected id
                // is dropped and an unselected one is added.
                if (!selectedTags.remove(id)) {
                    selectedTags.add(id);
                }
                v.setSelected(selectedTags.contains(id));
            }
        });
    }

    @Override
    public int getItemCount() {
        return tagNames.size();
    }

    static class TagHolder extends RecyclerView.ViewHolder {
        TagHolder(View itemView) {
            super(itemView);
        }
    }
}
