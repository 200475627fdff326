// Stand-in for android.support.v7.widget.Toolbar (support library appcompat-v7), written for this
// project: the framework's own android.widget.Toolbar (title, navigation icon, menu) under the
// support library's name, so that an activity can use it as its action bar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's, a framework Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
