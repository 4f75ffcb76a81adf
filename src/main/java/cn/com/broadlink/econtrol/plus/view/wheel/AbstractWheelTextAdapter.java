/*
 * Observers registered by wheels are kept in a list and called by notifyDataChangedEvent. getItem
 * makes or reuses the item view through getView, finds its text view through getTextView and fills
 * it from getItemText. getEmptyItem builds the filler from emptyItemResourceId, which starts at
 * NO_RESOURCE and so gives a bare View.
 */
package cn.com.broadlink.econtrol.plus.view.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose items show text: each item is inflated from the item layout (or is a
 * plain TextView when none is given) and its text view, found by the text resource id, gets
 * getItemText(index).
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    /** Item resource id for a plain TextView item. */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
    /**
     * An id of 0 means no resource: getView then makes a bare View, and getTextView uses the item
     * itself as the text view only if it is a TextView.
     */
    protected static final int NO_RESOURCE = 0;

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    protected int emptyItemResourceId;

    private List<DataSetObserver> mDataSetObservers;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
        inflater = LayoutInflater.from(context);
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** Text of the item at index. */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Indexes outside 0..getItemsCount()-1 give null instead of an item.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (convertView == null) {
            convertView = getView(itemResourceId, parent);
        }
        TextView textView = getTextView(convertView, itemTextResourceId);
        if (textView != null) {
            CharSequence text = getItemText(index);
            // A null text is shown as empty, so a reused view drops its old text.
            textView.setText(text == null ? "" : text);
        }
        return convertView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getView(emptyItemResourceId, parent);
        }
        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (mDataSetObservers == null) {
            mDataSetObservers = new ArrayList<>();
        }
        mDataSetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (mDataSetObservers != null) {
            mDataSetObservers.remove(observer);
        }
    }

    /** Tells the wheels showing this adapter that the items changed. */
    protected void notifyDataChangedEvent() {
        if (mDataSetObservers != null) {
            // Iterating a copy lets an observer register or unregister during onChanged without
            // breaking the loop.
            for (DataSetObserver observer : new ArrayList<>(mDataSetObservers)) {
                observer.onChanged();
            }
        }
    }

    private TextView getTextView(View view, int textResource) {
        // With text resource NO_RESOURCE, the item itself must be a TextView, such as one made for
        // TEXT_VIEW_ITEM_RESOURCE; otherwise the result is null and getItem leaves the text unset.
        if (textResource == NO_RESOURCE && view instanceof TextView) {
            return (TextView) view;
        } else if (textResource != NO_RESOURCE) {
            return (TextView) view.findViewById(textResource);
        }
        return null;
    }

    private View getView(int resource, ViewGroup parent) {
        switch (resource) {
            // Any value other than these two is taken as a layout id and inflated without
            // attaching, with the parent supplying the layout params.
            case NO_RESOURCE:
                return new View(context);
            case TEXT_VIEW_ITEM_RESOURCE:
                return new TextView(context);
            default:
                return inflater.inflate(resource, parent, false);
        }
    }
}
