package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its last row, once per page: after
 * {@link #onLoadMore()} it waits until the list has grown (or {@link #resetLoadingState()} is called).
 * Also tells when the last row comes into view and when it leaves it.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {

    /** Rows left below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private boolean loading;
    private int previousTotal;
    private boolean atEnd;

    public EndlessOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Called when the next page should be loaded. */
    public abstract void onLoadMore();

    /** Called when the last row comes into view. */
    public void onReachEnd() {
    }

    /** Called when the last row leaves the view again. */
    public void onLeaveEnd() {
    }

    /** Forgets the page being waited for, e.g. after the list was reloaded from the start. */
    public void resetLoadingState() {
        loading = false;
        // Clearing loading lets the next scroll near the end ask for a page even when the list
        // never grew.
        previousTotal = 0;
    }

    /** Forgets that the last row was in view, e.g. after the list's rows were replaced. */
    public void resetAtEnd() {
        atEnd = false;
    }

    /** Calls {@link #onReachEnd()} now if the last row is in view and was not before. */
    public void checkHasReachedEnd() {
        int total = layoutManager.getItemCount();
        // Unlike onScrolled, this never calls onLeaveEnd and never asks for a page. It can be used
        // when rows change without a scroll event.
        if (!atEnd && total > 0 && layoutManager.findLastVisibleItemPosition() == total - 1) {
            atEnd = true;
            onReachEnd();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int total = layoutManager.getItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // The list has grown since the last request, so that page has arrived. If the list never
        // grows, loading stays set and no further page is asked for until resetLoadingState.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // With total 20, a page is asked for once lastVisible + 5 >= 19, i.e. from index 14. The
        // total > 0 check keeps an empty list, whose last visible position is -1, from asking.
        if (!loading && total > 0 && lastVisible + VISIBLE_THRESHOLD >= total - 1) {
            loading = true;
            previousTotal = total;
            onLoadMore();
        }

        // Recomputed on every scroll, so onLeaveEnd only ever follows an onReachEnd.
        boolean endVisible = total > 0 && lastVisible == total - 1;
        if (endVisible && !atEnd) {
            atEnd = true;
            onReachEnd();
        } else if (!endVisible && atEnd) {
            atEnd = false;
            onLeaveEnd();
        }
    }
}
