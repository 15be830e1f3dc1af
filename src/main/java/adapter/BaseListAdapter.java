/*
 * Keeps a replaceable List of rows for a list view; count, item lookup and ids all read that list,
 * and subclasses supply getView.
 */
package adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a plain List; subclasses build the rows in getView.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    protected Activity activity;
    protected List items = new ArrayList();

    public BaseListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the caller's list by reference, then notifies so the view reads getCount and getItem
     * again. A null list fails at the next getCount.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when rows move.
        return position;
    }
}
