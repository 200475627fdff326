// Stand-in for the ItemTouchHelperExtension library's
// com.loopeer.itemtouchhelperextension.ItemTouchUIUtil: moves a swiped view by the swipe offset,
// and puts it back.
package com.loopeer.itemtouchhelperextension;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface ItemTouchUIUtil {

    void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive);

    void clearView(View view);
}
