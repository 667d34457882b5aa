package it.velderex.separatedphotoeditingapp.imageeditor;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A View takes one TouchDelegate only; this one hands each event to several. Every delegate gets
 * its own copy of the event, because a delegate moves the event's location to its target view.
 */
public class TouchDelegateComposite extends TouchDelegate {

    private final List<TouchDelegate> delegates = new ArrayList<>();

    public TouchDelegateComposite(View view) {
        super(new Rect(), view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            delegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (TouchDelegate delegate : delegates) {
            MotionEvent copy = MotionEvent.obtain(event);
            if (delegate.onTouchEvent(copy)) {
                handled = true;
            }
            copy.recycle();
        }
        return handled;
    }
}
