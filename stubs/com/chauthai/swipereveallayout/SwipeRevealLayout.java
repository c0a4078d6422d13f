// Stand-in for chauthai's SwipeRevealLayout: child 0 is the secondary view, child 1 the main view slid over it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    private final int touchSlop;
    private float downX, downY, startTranslation;
    private boolean dragging;
    private boolean opened;
    ViewBinderHelper binder;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    /** The main view's translation when open: a secondary view laid out at the right edge opens to the left. */
    private float openOffset() {
        View secondary = getChildAt(0);
        if (getChildCount() < 2) return 0f;
        // The side is taken from where child 0 was laid out; the library's SwipeRevealLayout takes
        // it from its dragEdge attribute, which also offers top and bottom.
        return secondary.getLeft() > getPaddingLeft() ? -secondary.getWidth() : secondary.getWidth();
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        moveTo(true, animate);
    }

    public void close(boolean animate) {
        moveTo(false, animate);
    }

    private void moveTo(boolean open, boolean animate) {
        opened = open;
        View main = mainView();
        if (main != null) {
            float target = open ? openOffset() : 0f;
            if (animate) main.animate().translationX(target).setDuration(200).start();
            else main.setTranslationX(target);
        }
        if (binder != null) binder.onStateChanged(this, open);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View main = mainView();
        if (main != null && !dragging) main.setTranslationX(opened ? openOffset() : 0f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
                if (getChildCount() >= 2 && dx > touchSlop && dx > dy) startDrag();
                return dragging;
            default:
                return false;
        }
    }

    private void startDrag() {
        dragging = true;
        startTranslation = mainView().getTranslationX();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) startDrag();
                if (dragging) {
                    float offset = openOffset();
                    float t = startTranslation + ev.getX() - downX;
                    mainView().setTranslationX(Math.max(Math.min(t, Math.max(0f, offset)), Math.min(0f, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float offset = openOffset();
                    // Only the distance past half decides here; the library also settles the
                    // layout on a fast fling, whatever the distance.
                    moveTo(offset != 0f && mainView().getTranslationX() / offset > 0.5f, true);
                }
                return true;
            default:
                return true;
        }
    }
}
