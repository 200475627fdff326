// Stand-in for android.support.design.widget.TabLayout (support library design), written for
// this project from its callers: a row of tabs, each a title or a custom view, with a line under
// the selected one. Set up with a ViewPager it makes one tab per page, titled by the adapter; a tab
// tapped shows its page and a page shown selects its tab.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabLayout extends HorizontalScrollView {

    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private final TabStrip mTabStrip;
    private Tab mSelectedTab;
    private int mMode = MODE_FIXED;
    private ColorStateList mTabTextColors;

    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private DataSetObserver mPagerAdapterObserver;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The indicator starts white in this stub, while the support library takes its default
        // from the theme's accent colour.
        mTabStrip.setSelectedIndicatorColor(Color.WHITE);
    }

    // ---- tabs ----

    public Tab newTab() {
        Tab tab = new Tab();
        tab.mParent = this;
        tab.mView = new TabView(getContext(), tab);
        return tab;
    }

    public void addTab(Tab tab) {
        addTab(tab, mTabs.isEmpty());
    }

    public void addTab(Tab tab, boolean setSelected) {
        if (tab.mParent != this) {
            throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        }
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        mTabStrip.addView(tab.mView, tabViewLayoutParams());
        if (setSelected) {
            tab.select();
        }
    }

    public void removeAllTabs() {
        mTabStrip.removeAllViews();
        for (Tab tab : mTabs) {
            tab.mPosition = -1;
        }
        mTabs.clear();
        mSelectedTab = null;
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= mTabs.size() ? null : mTabs.get(index);
    }

    public int getSelectedTabPosition() {
        return mSelectedTab != null ? mSelectedTab.getPosition() : -1;
    }

    void selectTab(Tab tab) {
        if (tab == mSelectedTab) {
            return;
        }
        mSelectedTab = tab;
        for (Tab each : mTabs) {
            each.mView.setSelected(each == tab);
        }
        mTabStrip.invalidate();
        if (tab != null) {
            scrollToTab(tab);
            if (mViewPager != null && mViewPager.getCurrentItem() != tab.getPosition()
                    && tab.getPosition() < pageCount()) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
        }
    }

    private void scrollToTab(Tab tab) {
        View view = tab.mView;
        if (view.getWidth() > 0) {
            smoothScrollTo(Math.max(0, view.getLeft() - (getWidth() - view.getWidth()) / 2), 0);
        }
    }

    // ---- looks ----

    public void setTabMode(int mode) {
        if (mode != mMode) {
            mMode = mode;
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setLayoutParams(tabViewLayoutParams());
            }
            setFillViewport(mode == MODE_FIXED);
            requestLayout();
        }
    }

    private LinearLayout.LayoutParams tabViewLayoutParams() {
        // Fixed tabs share the width equally; scrollable tabs are as wide as their content.
        return mMode == MODE_FIXED
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setTabTextColors(int normalColor, int selectedColor) {
        mTabTextColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{selectedColor, normalColor});
        for (Tab tab : mTabs) {
            tab.mView.update();
        }
    }

    public void setSelectedTabIndicatorColor(int color) {
        mTabStrip.setSelectedIndicatorColor(color);
    }

    // ---- view pager ----

    /** Makes one tab per page of the pager's adapter and keeps tab and page selection in step. */
    public void setupWithViewPager(ViewPager viewPager) {
        if (mViewPager != null && mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        setPagerAdapter(null);
        mViewPager = viewPager;
        if (viewPager == null) {
            removeAllTabs();
            return;
        }
        if (mPageChangeListener == null) {
            mPageChangeListener = new ViewPager.OnPageChangeListener() {
                // Both scroll callbacks are empty, so the indicator jumps to the new tab only once
                // a page is selected; in the support library the indicator follows the pager while
                // it is being swiped.
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Tab tab = getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
        }
        viewPager.addOnPageChangeListener(mPageChangeListener);
        setPagerAdapter(viewPager.getAdapter());
    }

    private void setPagerAdapter(PagerAdapter adapter) {
        if (mPagerAdapter != null && mPagerAdapterObserver != null) {
            mPagerAdapter.unregisterDataSetObserver(mPagerAdapterObserver);
        }
        mPagerAdapter = adapter;
        if (adapter != null) {
            if (mPagerAdapterObserver == null) {
                mPagerAdapterObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        populateFromPagerAdapter();
                    }

                    @Override
                    public void onInvalidated() {
                        populateFromPagerAdapter();
                    }
                };
            }
            adapter.registerDataSetObserver(mPagerAdapterObserver);
        }
        populateFromPagerAdapter();
    }

    private int pageCount() {
        return mPagerAdapter != null ? mPagerAdapter.getCount() : 0;
    }

    private void populateFromPagerAdapter() {
        removeAllTabs();
        if (mPagerAdapter == null) {
            return;
        }
        int count = mPagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(newTab().setText(mPagerAdapter.getPageTitle(i)), false);
        }
        if (mViewPager != null && count > 0) {
            int current = mViewPager.getCurrentItem();
            Tab tab = getTabAt(current >= 0 && current < count ? current : 0);
            if (tab != null) {
                tab.select();
            }
        }
    }

    // ======================================================================================

    /** One tab: a title, or a custom view in its place. */
    public static final class Tab {
        TabLayout mParent;
        TabView mView;
        private CharSequence mText;
        private View mCustomView;
        int mPosition = -1;

        Tab() {
        }

        public Tab setText(CharSequence text) {
            mText = text;
            mView.update();
            return this;
        }

        public CharSequence getText() {
            return mText;
        }

        /** The view shows instead of the title; it gets the tab's selected state. */
        public Tab setCustomView(View view) {
            mCustomView = view;
            mView.update();
            return this;
        }

        public View getCustomView() {
            return mCustomView;
        }

        public int getPosition() {
            return mPosition;
        }

        public void select() {
            if (mParent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            mParent.selectTab(this);
        }
    }

    /** The view of one tab in the strip. */
    final class TabView extends FrameLayout {
        private final Tab mTab;
        private final TextView mTextView;
        private View mShownCustomView;

        TabView(Context context, Tab tab) {
            super(context);
            mTab = tab;
            int padding = dp(12);
            setPadding(padding, 0, padding, 0);
            setMinimumHeight(dp(48));
            mTextView = new TextView(context);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setAllCaps(true);
            mTextView.setMaxLines(2);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(mTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setClickable(true);
            setOnClickListener(v -> mTab.select());
        }

        void update() {
            View custom = mTab.getCustomView();
            if (mShownCustomView != null && mShownCustomView != custom && mShownCustomView.getParent() == this) {
                removeView(mShownCustomView);
            }
            if (custom != null) {
                ViewParent parent = custom.getParent();
                if (parent != this) {
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(custom);
                    }
                    addView(custom, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                custom.setSelected(isSelected());
                mTextView.setVisibility(GONE);
            } else {
                mTextView.setVisibility(VISIBLE);
            }
            mShownCustomView = custom;
            mTextView.setText(mTab.getText());
            if (mTabTextColors != null) {
                mTextView.setTextColor(mTabTextColors);
            }
        }

        private int dp(int value) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    getResources().getDisplayMetrics()));
        }
    }

    /** The row of tab views, with the selected tab's indicator line drawn along its bottom. */
    private final class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mIndicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    context.getResources().getDisplayMetrics()));
        }

        void setSelectedIndicatorColor(int color) {
            mIndicatorPaint.setColor(color);
            invalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (mSelectedTab != null && mSelectedTab.mView.getParent() == this) {
                View view = mSelectedTab.mView;
                // The line is drawn straight under the selected tab, with no slide from the
                // previous tab as the support library animates it.
                canvas.drawRect(view.getLeft(), getHeight() - mIndicatorHeight, view.getRight(), getHeight(),
                        mIndicatorPaint);
            }
        }
    }
}
