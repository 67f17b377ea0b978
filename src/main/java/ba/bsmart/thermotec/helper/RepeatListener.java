/*
 * Repeats clicks while a view is held by posting one self-rescheduling Runnable to a Handler on
 * the thread that built the listener, and cancels it on release.
 */
package ba.bsmart.thermotec.helper;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that fires its click listener when the view is pressed, again after the
 * initial interval, and then every normal interval while the view is held; the optional second
 * listener is told when the view is released.
 */
public class RepeatListener implements View.OnTouchListener {

    private final Handler handler = new Handler();
    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;
    private final View.OnClickListener releaseListener;
    private View touchedView;

    private final Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // The next run is posted before the click; with intervals 400 and 100, the clicks fall
            // at 0, 400, 500, 600 ms and so on.
            handler.postDelayed(this, normalInterval);
            clickListener.onClick(touchedView);
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        this(initialInterval, normalInterval, clickListener, null);
    }

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener,
                          View.OnClickListener releaseListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
        this.releaseListener = releaseListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A chain still pending from an earlier press is dropped, so two chains never run
                // at once.
                handler.removeCallbacks(handlerRunnable);
                handler.postDelayed(handlerRunnable, initialInterval);
                touchedView = view;
                view.setPressed(true);
                clickListener.onClick(view);
                // Returning true claims the gesture, so the UP or CANCEL that ends it reaches this
                // listener.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(handlerRunnable);
                view.setPressed(false);
                // touchedView is cleared only after the chain is removed, so no later run sees it
                // as null.
                touchedView = null;
                if (releaseListener != null)
                    releaseListener.onClick(view);
                return true;
        }
        // Moves and all other actions are left to other handlers.
        return false;
    }
}
