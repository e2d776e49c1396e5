/*
 * Sees every touch before the RecyclerView does and claims only the event that completes a single
 * tap on a row. It passes that row's view and adapter position to the listener. The
 * GestureDetector decides what counts as a tap.
 */
package com.obbenor.reuben.vlogr;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a single tap on a row into onItemClick with the row's view and adapter position. Scrolls
 * and other gestures go on to the RecyclerView.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Because only onSingleTapUp returns true, onTouchEvent reports true only on the up event
        // of a tap; downs, scrolls and flings report false and pass through.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // With &&, events that fall outside every row never reach the detector at all.
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(row, recyclerView.getChildAdapterPosition(row));
            // Returning true claims the gesture, so the row's own views get a cancel instead of
            // this up and do not also react to it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
