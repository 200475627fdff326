package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;

/**
 * Shows the rows of a model adapter with section headers: the header rows (those for which
 * {@link #getHeaderForPosition} gives a text) are the header layout with the text in its header
 * text view, the other rows are made by the wrapped adapter. Here the sectioned model's own rows
 * include the headers, so positions are the same in the wrapper and the wrapped adapter.
 */
public class SectionedListDataSourceAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ADataSourceAdapter adapter;
    private final int headerLayout;
    private final int headerTextId;
    private ISectionedModel sectionedModel;
    /**
     * Off until setNotifyDataSetChanged(true). Until then, changes in the wrapped adapter reach
     * the list only through setSectionedModel.
     */
    private boolean notifyDataSetChanged;

    /**
     * @param adapter        makes the item rows
     * @param sectionedModel may be null, to be set when it has loaded
     * @param headerLayout   the layout of a header row
     * @param headerTextId   the text view of the header layout that shows the header text
     */
    public SectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel sectionedModel, int headerLayout, int headerTextId) {
        this.inflater = LayoutInflater.from(context);
        this.adapter = adapter;
        this.headerLayout = headerLayout;
        this.headerTextId = headerTextId;
        this.sectionedModel = sectionedModel;
        if (sectionedModel != null) {
            // The sectioned model also becomes the wrapped adapter's model, so both index the same
            // rows. With null, the wrapped adapter keeps its own model.
            adapter.setModel(sectionedModel);
        }
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (notifyDataSetChanged) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onInvalidated() {
                if (notifyDataSetChanged) {
                    notifyDataSetInvalidated();
                }
            }
        });
    }

    /** Whether the list follows the changes of the wrapped adapter (off at first). */
    public void setNotifyDataSetChanged(boolean notifyDataSetChanged) {
        this.notifyDataSetChanged = notifyDataSetChanged;
    }

    /** Shows the model, headers included; null empties the list. */
    public void setSectionedModel(ISectionedModel sectionedModel) {
        this.sectionedModel = sectionedModel;
        adapter.setModel(sectionedModel);
        // Notifies the list whatever the notify flag is, since the rows were just replaced.
        notifyDataSetChanged();
    }

    /** The model of the wrapped adapter. */
    public IModel getModel() {
        return adapter.getModel();
    }

    protected ADataSourceAdapter getAdapter() {
        return adapter;
    }

    /** The header text of the row, or null for an item row. */
    protected String getHeaderForPosition(int position) {
        return sectionedModel != null ? sectionedModel.getHeaderStringForPosition(position) : null;
    }

    /** The wrapped adapter's position of an item row. */
    protected int getAdapterPosition(int position) {
        return position;
    }

    /** The view type of header rows, after the wrapped adapter's types. */
    protected int getHeaderViewType() {
        // Equal to the wrapped adapter's type count. For example, item types 0 and 1 give header
        // type 2, which is why getViewTypeCount adds one.
        return adapter.getViewTypeCount();
    }

    /** Makes (or fills the recycled) header row. */
    protected View getHeaderView(int position, String header, View convertView, ViewGroup parent) {
        // Header rows have their own view type, so the convertView passed back here is a header
        // view.
        View view = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
        TextView text = (TextView) view.findViewById(headerTextId);
        // A header layout without that text view is shown unchanged.
        if (text != null) {
            text.setText(header);
        }
        return view;
    }

    @Override
    public int getCount() {
        // The same count as the wrapped adapter, because here the model's rows include the
        // headers. A subclass that inserts headers must override this together with
        // getAdapterPosition.
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        String header = getHeaderForPosition(position);
        // A header row's item is its text, not a model item.
        return header != null ? header : adapter.getItem(getAdapterPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked first, so a header position is never passed to the wrapped
        // adapter.
        return getHeaderForPosition(position) != null ? getHeaderViewType() : adapter.getItemViewType(getAdapterPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /** Headers are not clickable. */
    @Override
    public boolean isEnabled(int position) {
        // Both a header and a row the wrapped adapter disables count as not clickable.
        return getHeaderForPosition(position) == null && adapter.isEnabled(getAdapterPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String header = getHeaderForPosition(position);
        if (header != null) {
            return getHeaderView(position, header, convertView, parent);
        }
        // Header rows have their own type, so convertView here is one of the wrapped adapter's own
        // views.
        return adapter.getView(getAdapterPosition(position), convertView, parent);
    }
}
