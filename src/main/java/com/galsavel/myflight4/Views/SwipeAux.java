/*
 * Tracks one gesture at a time. ACTION_DOWN records the start point, the row and a fresh
 * VelocityTracker. ACTION_MOVE decides once whether the gesture is a horizontal swipe and, if so,
 * takes the events from the list. ACTION_UP judges distance or speed and calls back with the row
 * where the finger went down.
 */
package com.galsavel.myflight4.Views;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Touch listener for a ListView (set it with setOnTouchListener) that reports a horizontal
 * swipe or fling of a row through OnSwipeCallback, with that row's position. Only directions
 * enabled by dismissLeft / dismissRight are reported.
 */
public class SwipeAux implements View.OnTouchListener {

    private final ListView listView;
    private final OnSwipeCallback callback;
    private final boolean dismissLeft, dismissRight;
    /**
     * slop is the distance a move must pass before it counts, and minFling and maxFling bound the
     * speed, in pixels per second, that counts as a fling.
     */
    private final int slop, minFling, maxFling;

    private float downX, downY;
    private int downPosition = AdapterView.INVALID_POSITION;
    private VelocityTracker velocityTracker;
    private boolean swiping;

    /**
     * In this class each array passed holds exactly one position.
     */
    public interface OnSwipeCallback {
        void onSwipeLeft(ListView listView, int[] reverseSortedPositions);

        void onSwipeRight(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeAux(ListView listView, OnSwipeCallback callback, boolean dismissLeft, boolean dismissRight) {
        this.listView = listView;
        this.callback = callback;
        this.dismissLeft = dismissLeft;
        this.dismissRight = dismissRight;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so a slow drag does not count as a fling: a minimum of
        // 50 px/s would require 800.
        minFling = vc.getScaledMinimumFlingVelocity() * 16;
        maxFling = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // INVALID_POSITION when the touch is not on a row, which makes MOVE ignore the
                // gesture.
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                swiping = false;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // Returning false keeps the list's normal handling of the press and of any scroll.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || downPosition == AdapterView.INVALID_POSITION) break;
                velocityTracker.addMovement(event);
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Decided once per gesture: dx must pass the slop and be more than twice dy, so
                // with a slop of 16, dx 30 with dy 10 is a swipe but dx 30 with dy 20 stays a
                // scroll.
                if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > 2 * Math.abs(dy)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Stop the list's own press and scroll handling of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Returning true from here on keeps the remaining moves away from the list.
                return swiping;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) break;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getX() - downX;
                float vx = velocityTracker.getXVelocity();
                float vy = velocityTracker.getYVelocity();
                boolean swipe = false;
                boolean derecha = deltaX > 0;
                // Distance is checked first: on a 900 px wide list, more than 300 px counts at any
                // speed, and the direction is the sign of the distance.
                if (swiping && Math.abs(deltaX) > listView.getWidth() / 3) {
                    swipe = true;
                } else if (swiping && Math.abs(vx) >= minFling && Math.abs(vx) <= maxFling && Math.abs(vx) > 2 * Math.abs(vy)) {
                    swipe = true;
                    derecha = vx > 0;
                }
                // Read before reset, which clears both.
                boolean consumido = swiping;
                int posicion = downPosition;
                reset();
                if (swipe) {
                    if (derecha && dismissRight) callback.onSwipeRight(listView, new int[]{posicion});
                    else if (!derecha && dismissLeft) callback.onSwipeLeft(listView, new int[]{posicion});
                }
                // Returns true after a swipe so that the release is not also taken as a tap on the
                // row.
                return consumido;

            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        return false;
    }

    /**
     * Also runs on CANCEL, so an interrupted gesture never leaves a tracker or swipe state behind.
     */
    private void reset() {
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
        downPosition = AdapterView.INVALID_POSITION;
    }
}
