// Stand-in for android.support.v7.app.ActionBar (support library appcompat-v7), written from this project's callers.
package android.support.v7.app;

import android.view.View;

/**
 * The support action bar of an {@link AppCompatActivity}: a thin face over the framework action bar
 * the activity has, either its window's own or the one built over the toolbar the code set.
 */
public class ActionBar {
    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    android.app.ActionBar framework() {
        return mBar;
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public CharSequence getTitle() {
        return mBar.getTitle();
    }

    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    public void setCustomView(View view) {
        mBar.setCustomView(view);
    }

    public View getCustomView() {
        return mBar.getCustomView();
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mBar.setHomeButtonEnabled(enabled);
    }

    public void show() {
        mBar.show();
    }

    public void hide() {
        mBar.hide();
    }

    public boolean isShowing() {
        return mBar.isShowing();
    }
}
