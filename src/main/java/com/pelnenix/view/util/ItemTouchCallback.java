/*
 * Configures swipe gestures on RecyclerView items for ItemTouchHelperExtension. Swipe and drag are
 * enabled only for view holders that implement ISwipable and report isSwipable(). Moves are always
 * rejected, onSwiped does nothing, and drawing moves only the holder's content view.
 */
package com.pelnenix.view.util;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

public class ItemTouchCallback extends ItemTouchHelperExtension.SimpleCallback {

  public ItemTouchCallback(int dragDirs, int swipeDirs) {
    super(dragDirs, swipeDirs);
  }

  /**
   * Returning 0 disables swiping for this holder. Any other holder gets the directions given to
   * the constructor.
   */
  @Override
  public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    return (viewHolder instanceof ISwipable && ((ISwipable)viewHolder).isSwipable()) ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
  }

  @Override
  public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    return (viewHolder instanceof ISwipable && ((ISwipable)viewHolder).isSwipable()) ? super.getDragDirs(recyclerView, viewHolder) : 0;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    return false;
  }

  /**
   * The item counts as swiped once it has moved 20% of its size in the swipe direction.
   */
  @Override
  public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
    return 0.2f;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
      float dX, float dY, int actionState, boolean isCurrentlyActive) {
    // The dX/dY translation is applied to the view from getContentView() rather than to the
    // holder's itemView.
    getDefaultUIUtil().onDraw(c, recyclerView, ((ISwipable)viewHolder).getContentView(), dX, dY,
        actionState, isCurrentlyActive);
  }
}
