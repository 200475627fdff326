/*
 * Runs a search screen for choosing event invitees. Each change to the search field restarts a
 * cursor loader, which queries visible attendees by first or last name and fills the recycler
 * adapter with the results. Chosen attendees appear as chip views in the attendees field. The
 * fragment creates the view model in onCreate, attaches it in onCreateView and detaches it in
 * onDestroyView. The view model calls back through the view interface to add or remove chips,
 * clear the search and reload the list, and its ident list is left out of every query.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.adapter.AttendeesSearchRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AttendeePickerFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, AttendeePickerView {
    private AttendeesSearchRecyclerAdapter adapter;
    AttendeePickerLayoutBinding binding;
    private String searchTerm = "";
    private AttendeePickerViewModel viewModel;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Starts as an empty array so the view model gets a non-null array when no arguments or no
        // parcelable array were passed.
        Attendee[] immutableAttendees = new Attendee[0];
        if (args != null) {
            Parcelable[] parcelableArray = args.getParcelableArray(AttendeePickerViewModel.IMMUTABLE_ATTENDEES);
            if (parcelableArray != null) {
                immutableAttendees = SyncObject.restoreObjectFromParcelableArray(parcelableArray, Attendee.class).toArray(immutableAttendees);
            }
        }
        viewModel =  new AttendeePickerViewModel(immutableAttendees);
        // On first creation the selected attendees come from the fragment arguments; after
        // recreation they come from the saved state written by saveData.
        viewModel.restoreData(savedInstanceState == null ? args : savedInstanceState);
    }

    protected int getContentId() { return R.layout.attendee_picker_layout; }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        binding = DataBindingUtil.bind(v);
        adapter = new AttendeesSearchRecyclerAdapter(null, viewModel);
        getRecyclerView().setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(dividerItemDecoration);
        // The view must be attached before restoreViews, because restoreViews returns without
        // drawing any chips while the view is null.
        viewModel.onAttachView(this);
        viewModel.restoreViews();
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.schedule_add_invitees_title));
        new EmptyListViewHolder(view).setDescriptionText(getResources().getString(R.string.schedule_add_invitees_empty_set));
        binding.searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Text shorter than two characters searches with an empty term. For example, "a"
                // becomes "" and "al" stays "al".
                String newText = cs != null && cs.length() >= 2 ? cs.toString() : "";
                AttendeePickerFragment.this.onPerformSearch(newText);
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses initLoader, so an existing loader with this id is reused rather than rerun.
        startLoader(false, getSearchTerm());
    }

    public void onDestroyView() {
        super.onDestroyView();
        viewModel.onDetachView();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveData(outState);
    }

    protected Uri getListUri() {
        return AttendeeContentProvider.getUri("attendees");
    }

    /**
     * Turns a null or empty term into "".
     */
    public String getSearchTerm() {
        if (TextUtils.isEmpty(this.searchTerm)) {
            return "";
        }
        return this.searchTerm;
    }

    /**
     * The adapter gets the term before the loader restarts.
     */
    public void onPerformSearch(String searchTerm) {
        this.searchTerm = searchTerm;
        adapter.setSearchTerm(searchTerm);
        startLoader(true, searchTerm);
    }

    private void startLoader(boolean restartLoading, String searchTerm) {
        Bundle bundle = new Bundle();
        bundle.putString("searchTerm", searchTerm);
        // restartLoader drops any running query and builds a new one with the new bundle;
        // initLoader keeps an existing one.
        if (restartLoading) {
            getLoaderManager().restartLoader(R.id.cc_add_attendees_loader, bundle, this);
        } else {
            getLoaderManager().initLoader(R.id.cc_add_attendees_loader, bundle, this);
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String firstNameLike = "a.first_name " + DatabaseQueryHelper.getBoundedLikeStatement();
        String lastNameLike = "a.last_name " + DatabaseQueryHelper.getBoundedLikeStatement();
        String whereClause = "(" + firstNameLike + " OR " + lastNameLike + ")";
        String whereQuery = "(visible_on_attendee_list = '1' OR visible_on_attendee_list = 't' OR visible_on_attendee_list = 'true') AND " + whereClause;
        // getAttendeesIdent builds a fresh list on each call, so appending the current user here
        // leaves the view model's lists unchanged. Because the user is always appended, the NOT IN
        // list always has at least one placeholder.
        List<String> identList = this.viewModel.getAttendeesIdent();
        identList.add(User.getInstance().getIdent());
        // Exclude already chosen attendees and the current user, bound as arguments
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < identList.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        whereQuery = whereQuery + "AND a.ident NOT IN (" + sb.toString() + ")";
        String searchTerm = null;
        if (args != null) {
            searchTerm = args.getString("searchTerm", "");
        }
        if (!TextUtils.isEmpty(searchTerm)) {
            searchTerm = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
        }
        // Arguments must follow the placeholder order of whereQuery: the search term twice, for
        // the first-name and then the last-name condition, then one ident for each '?' built
        // above.
        List<String> selectionArgList = new ArrayList<>();
        selectionArgList.add(searchTerm);
        selectionArgList.add(searchTerm);
        selectionArgList.addAll(identList);
        String[] selectionArgs = selectionArgList.toArray(new String[0]);
        // Sorts by first name, last name, then suffix, ignoring case, with null columns sorted as
        // empty strings.
        return new CursorLoader(getContext(), getListUri(), AttendeeContentProvider.getProjection(Attendee.COLUMNS), whereQuery, selectionArgs, "COALESCE(a.first_name,'') COLLATE NOCASE ASC, COALESCE(a.last_name,'') COLLATE NOCASE ASC, COALESCE(a.suffix,'') COLLATE NOCASE ASC");
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is null until onCreateView has run, so loader results that arrive earlier
        // are dropped.
        if (this.adapter != null) {
            this.adapter.swapCursor(data);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.adapter != null) {
            this.adapter.swapCursor(null);
        }
    }

    public void addAttendeeToView(Attendee attendee, boolean isRemovable) {
        AttendeeChipLayoutBinding chipBinding = AttendeeChipLayoutBinding.inflate(LayoutInflater.from(getContext()), binding.attendeesField, false);
        chipBinding.setAttendee(attendee);
        chipBinding.setIsRemovable(isRemovable);
        chipBinding.setViewModel(viewModel);
        // With two or more children, the chip goes just before the current last child, which stays
        // at the end. With zero or one child it goes at index 0. For example, three children give
        // index 2 and one child gives index 0.
        int index = binding.attendeesField.getChildCount() - 1 > 0 ? binding.attendeesField.getChildCount() - 1 : 0;
        binding.attendeesField.addView(chipBinding.getRoot(), index);
    }

    public void removeAttendeeFromView(View view) {
        binding.attendeesField.removeView(view);
    }

    public void clearSearchView() {
        binding.searchField.setText("");
    }

    public void reloadList() {
        // Runs the search again with the field's current text so the query picks up the changed
        // exclusion list. Unlike the text watcher, it does not clear one-character text.
        String query = binding.searchField.getText().toString();
        onPerformSearch(query);
    }

    public ArrayList<Attendee> getSelectedAttendees() {
        // Returns the view model's own list, so later changes to the selection show through it.
        // Returns null before onCreate has built the view model.
        return viewModel != null ? viewModel.getSelectedAttendees() : null;
    }
}
