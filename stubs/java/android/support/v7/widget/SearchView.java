// Stand-in for android.support.v7.widget.SearchView (support library appcompat-v7), written for
// this project from its callers: a search field for the action bar. Iconified it shows only a
// search button; expanded it shows the query field (id search_src_text) and a close button (id
// search_close_btn), and tells its listener of every change and of a submitted query.
package android.support.v7.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.CollapsibleActionView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout implements CollapsibleActionView {

    private final ImageView mSearchButton;
    private final SearchAutoComplete mSearchSrcTextView;
    private final ImageView mCloseButton;
    private OnQueryTextListener mOnQueryChangeListener;
    private OnFocusChangeListener mOnQueryTextFocusChangeListener;
    /**
     * Always true in this stub. The support library SearchView starts iconified only by default,
     * and its setIconifiedByDefault method or iconifiedByDefault attribute can turn that off.
     */
    private final boolean mIconifiedByDefault = true;
    private boolean mIconified;
    private boolean mExpandedInActionView;
    private CharSequence mOldQueryText = "";

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mSearchButton = new ImageView(context);
        mSearchButton.setImageResource(android.R.drawable.ic_menu_search);
        mSearchButton.setOnClickListener(v -> onSearchClicked());
        addView(mSearchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSearchSrcTextView = new SearchAutoComplete(context);
        // This stub builds its child views in code and takes their ids from the app's R class. The
        // support library instead inflates its own search layout, with ids from its own resources.
        mSearchSrcTextView.setId(com.pelnenix.bearing.R.id.search_src_text);
        mSearchSrcTextView.setSingleLine(true);
        mSearchSrcTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchSrcTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            private void onTextChanged(CharSequence newText) {
                updateCloseButton();
                if (mOnQueryChangeListener != null && !TextUtils.equals(newText, mOldQueryText)) {
                    mOnQueryChangeListener.onQueryTextChange(newText.toString());
                }
                mOldQueryText = newText.toString();
            }
        });
        mSearchSrcTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                    && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                onSubmitQuery();
                return true;
            }
            return false;
        });
        mSearchSrcTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (mOnQueryTextFocusChangeListener != null) {
                mOnQueryTextFocusChangeListener.onFocusChange(SearchView.this, hasFocus);
            }
        });
        addView(mSearchSrcTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mCloseButton = new ImageView(context);
        mCloseButton.setId(com.pelnenix.bearing.R.id.search_close_btn);
        mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mCloseButton.setOnClickListener(v -> onCloseClicked());
        addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        updateViewsVisibility(mIconifiedByDefault);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
        mOnQueryTextFocusChangeListener = listener;
    }

    public void setQueryHint(CharSequence hint) {
        mSearchSrcTextView.setHint(hint);
    }

    public CharSequence getQuery() {
        return mSearchSrcTextView.getText();
    }

    /** Puts the text in the query field and, if submit is true and there is text, submits it. */
    public void setQuery(CharSequence query, boolean submit) {
        mSearchSrcTextView.setText(query);
        if (query != null) {
            mSearchSrcTextView.setSelection(mSearchSrcTextView.length());
        }
        if (submit && !TextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }

    /** False opens the query field, as a tap on the search button does; true closes it. */
    public void setIconified(boolean iconify) {
        if (iconify) {
            onCloseClicked();
        } else {
            onSearchClicked();
        }
    }

    @Override
    public void clearFocus() {
        setImeVisibility(false);
        super.clearFocus();
        mSearchSrcTextView.clearFocus();
    }

    @Override
    public void onActionViewExpanded() {
        if (mExpandedInActionView) {
            return;
        }
        mExpandedInActionView = true;
        updateViewsVisibility(false);
        mSearchSrcTextView.requestFocus();
        setImeVisibility(true);
    }

    @Override
    public void onActionViewCollapsed() {
        setQuery("", false);
        clearFocus();
        updateViewsVisibility(true);
        mExpandedInActionView = false;
    }

    private void onSearchClicked() {
        updateViewsVisibility(false);
        mSearchSrcTextView.requestFocus();
        setImeVisibility(true);
    }

    private void onCloseClicked() {
        if (TextUtils.isEmpty(mSearchSrcTextView.getText())) {
            if (mIconifiedByDefault) {
                clearFocus();
                updateViewsVisibility(true);
            }
        } else {
            mSearchSrcTextView.setText("");
            mSearchSrcTextView.requestFocus();
            setImeVisibility(true);
        }
    }

    private void onSubmitQuery() {
        CharSequence query = mSearchSrcTextView.getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            // When no listener handles the query, this stub only hides the keyboard. The support
            // library also dismisses suggestions, and launches a search through the searchable
            // configuration if one is set.
            if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query.toString())) {
                setImeVisibility(false);
            }
        }
    }

    private void updateViewsVisibility(boolean collapsed) {
        mIconified = collapsed;
        mSearchButton.setVisibility(collapsed ? VISIBLE : GONE);
        mSearchSrcTextView.setVisibility(collapsed ? GONE : VISIBLE);
        updateCloseButton();
    }

    private void updateCloseButton() {
        boolean hasText = !TextUtils.isEmpty(mSearchSrcTextView.getText());
        boolean showClose = !mIconified && (hasText || (mIconifiedByDefault && !mExpandedInActionView));
        mCloseButton.setVisibility(showClose ? VISIBLE : GONE);
    }

    private void setImeVisibility(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (visible) {
            imm.showSoftInput(mSearchSrcTextView, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /** Callbacks for changes to the query text. */
    public interface OnQueryTextListener {
        /** Returns true if the listener handled the query. */
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    /** The query field. */
    public static class SearchAutoComplete extends AutoCompleteTextView {

        public SearchAutoComplete(Context context) {
            super(context);
        }

        public SearchAutoComplete(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
