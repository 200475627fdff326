/*
 * Shows the active event's attendee directory in a RecyclerView fed by a paged list. onCreate
 * makes an AttendeeListViewModel from the active event's oid and an optional "searchTerm"
 * argument. onCreateView attaches the adapter, turns the loading indicator on and observes the
 * view model's loadingResult, and each edit of the search box turns loading on again and sends a
 * new term. Each result swaps the adapter's paged list and turns loading off; the view model is
 * cleared in onDestroy.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.arch.lifecycle.Observer;
import android.arch.paging.PagedList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListLoadingResult;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * The event's attendee directory: the attendees page by page, in sections by letter, narrowed by
 * a search of two characters or more.
 */
public class AttendeeListFragment extends RecyclerFragment {

    private AttendeeListViewModel viewModel;
    private final AttendeePagedAdapter adapter = new AttendeePagedAdapter();

    /**
     * A null result clears the list instead of keeping the old rows.
     */
    private final Observer<AttendeeListLoadingResult> resultObserver = new Observer<AttendeeListLoadingResult>() {
        @Override
        public void onChanged(AttendeeListLoadingResult result) {
            adapter.setList(result != null ? result.getPagedList() : null);
            setLoading(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Event event = ActiveEventHelper.getActiveEvent(this);
        String search = getArguments() != null ? getArguments().getString("searchTerm") : null;
        // A missing active event gives a null oid; the view model is built directly, so clearing
        // it in onDestroy is up to this fragment.
        viewModel = new AttendeeListViewModel(event != null ? event.getOid() : null, search);
    }

    @Override
    protected int getContentId() {
        return R.layout.view_attendee_list;
    }

    @Override
    protected Uri getListUri() {
        // The rows come through the view model's paged list.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(adapter);
        new EmptyListViewHolder(view).setDescriptionText(getString(R.string.schedule_add_invitees_empty_set));
        EditText search = (EditText) view.findViewById(R.id.attendee_list_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One character narrows nothing; searching starts at two.
                String term = s.length() >= 2 ? s.toString() : null;
                // Every edit reloads, including shrinking to one character, which sends null, the
                // no-term case.
                setLoading(true);
                viewModel.performSearch(term);
            }
        });
        setLoading(true);
        // observeForever keeps delivering while the fragment is stopped, which is why the matching
        // removeObserver sits in onDestroyView.
        viewModel.loadingResult.observeForever(resultObserver);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.attendee_list_title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewModel.loadingResult.removeObserver(resultObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModel.onCleared();
    }

    /**
     * The rows of a paged list; a row heads its section when its letter differs from the row
     * above. Rows not loaded yet are asked for and left blank.
     */
    static class AttendeePagedAdapter extends RecyclerView.Adapter<AttendeeListItemViewHolder> {

        private PagedList<AttendeeListItem> list;

        /**
         * Turns the paged list's in-place changes, such as placeholders replaced by loaded pages,
         * into RecyclerView range notifications.
         */
        private final PagedList.Callback callback = new PagedList.Callback() {
            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }
        };

        void setList(PagedList<AttendeeListItem> newList) {
            if (list != null) {
                // Detaching the old list stops its later page loads from notifying positions that
                // now belong to the new one.
                list.removeWeakCallback(callback);
            }
            list = newList;
            if (list != null) {
                // With a null previous snapshot, only changes after this point are reported; the
                // full refresh below covers what the list holds now.
                list.addWeakCallback(null, callback);
            }
            notifyDataSetChanged();
        }

        @Override
        public AttendeeListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return AttendeeListItemViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(AttendeeListItemViewHolder holder, int position) {
            // loadAround marks this position as in view so the paged list fetches nearby pages;
            // until they arrive, get returns null for a placeholder.
            list.loadAround(position);
            AttendeeListItem item = list.get(position);
            if (item == null) {
                holder.itemView.setVisibility(View.INVISIBLE);
                return;
            }
            holder.itemView.setVisibility(View.VISIBLE);
            AttendeeListItem previous = position > 0 ? list.get(position - 1) : null;
            // Row 0 always heads a section; a later row heads one when the row above is loaded and
            // has a different header (previous "A", this one "B"), and a row under an unloaded
            // placeholder does not.
            boolean headsSection = position == 0
                    || (previous != null && !TextUtils.equals(previous.getSectionHeader(), item.getSectionHeader()));
            holder.bind(item, headsSection);
        }

        @Override
        public int getItemCount() {
            return list != null ? list.size() : 0;
        }
    }
}
