/*
 * Holds a list of buttons, each with its own padding per side. On each touch-down it picks the
 * first button, in the order added, whose hit rectangle grown by that padding holds the point. It
 * then forwards the whole gesture to that button, moved to the button's centre, until up or
 * cancel. Padding matters only at the down event: later moves follow the chosen button wherever
 * they go. clearTouchAreas must run before areas are added again, or the old ones keep priority.
 */
package com.zenlatec.touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Hands a touch on the parent layout to the button whose hit rectangle, grown by its paddings,
 * holds it, so the button is pressed and clicked as if touched itself. Touches elsewhere are left
 * alone.
 */
public class ButtonTouchDelegate extends TouchDelegate {

    private final ArrayList<TouchArea> touchAreas = new ArrayList<TouchArea>();
    private Button target;

    public ButtonTouchDelegate(View parent) {
        // The base class's rectangle is never consulted, because onTouchEvent is replaced
        // entirely.
        super(new Rect(), parent);
    }

    public void clearTouchAreas() {
        touchAreas.clear();
        target = null;
    }

    public void addTouchArea(View parent, Button button, int top, int bottom, int left, int right) {
        touchAreas.add(new TouchArea(button, top, bottom, left, right));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            target = null;
            Rect bounds = new Rect();
            for (TouchArea area : touchAreas) {
                area.button.getHitRect(bounds);
                // The hit rectangle is in the parent's coordinates, like the event. Example:
                // (100,50)-(200,90) with top 10, bottom 10, left 5 and right 5 grows to
                // (95,40)-(205,100), so a touch at (97,95) picks this button.
                bounds.set(bounds.left - area.left, bounds.top - area.top,
                        bounds.right + area.right, bounds.bottom + area.bottom);
                if (bounds.contains((int) event.getX(), (int) event.getY())) {
                    target = area.button;
                    break;
                }
            }
        }
        Button button = target;
        if (button == null) {
            // False lets the parent handle touches that began outside every area.
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The target is cleared before dispatch, but the local button still delivers this
            // final event.
            target = null;
        }
        // The button sees the touch at its own centre.
        MotionEvent buttonEvent = MotionEvent.obtain(event);
        buttonEvent.setLocation(button.getWidth() / 2f, button.getHeight() / 2f);
        boolean handled = button.dispatchTouchEvent(buttonEvent);
        buttonEvent.recycle();
        return handled;
    }

    private static final class TouchArea {
        final Button button;
        final int top;
        final int bottom;
        final int left;
        final int right;

        TouchArea(Button button, int top, int bottom, int left, int right) {
            this.button = button;
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }
    }
}
