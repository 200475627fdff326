// Stand-in for android.support.v4.app.ListFragment (Android support library v4), written from this project's callers.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A fragment whose view is a list (id {@code android.R.id.list}), unless a subclass supplies its own view with that list.
 * The list shows the adapter given to {@link #setListAdapter}, shows the view {@code android.R.id.empty} (if any) while
 * the adapter is empty, and reports item clicks to {@link #onListItemClick}.
 */
public class ListFragment extends Fragment {
    private ListView mList;
    private ListAdapter mAdapter;
    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    public ListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the real class, this builds only the list: there is no progress indicator and no
        // empty-text view, and no setEmptyText or setListShown.
        FrameLayout root = new FrameLayout(requireContext());
        ListView list = new ListView(requireContext());
        list.setId(android.R.id.list);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView();
    }

    /** Called when an item of the list is clicked. */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        } else if (getView() != null) {
            getListView();
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public ListView getListView() {
        if (mList == null) {
            View root = getView();
            if (root == null) {
                throw new IllegalStateException("Content view not yet created");
            }
            View found = root instanceof ListView ? root : root.findViewById(android.R.id.list);
            if (!(found instanceof ListView)) {
                throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
            }
            mList = (ListView) found;
            View empty = root.findViewById(android.R.id.empty);
            if (empty != null) {
                mList.setEmptyView(empty);
            }
            mList.setOnItemClickListener(mOnClickListener);
            if (mAdapter != null) {
                mList.setAdapter(mAdapter);
            }
        }
        return mList;
    }
}
