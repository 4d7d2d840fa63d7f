/*
 * Paints a drawable over the four edge bands described by the system window insets, leaving the
 * middle uncovered. The constructors read the drawable from the first ScrimInsetsView attribute.
 * fitSystemWindows stores a copy of the insets, turns drawing on only when a drawable exists,
 * schedules a redraw and passes the insets to an optional callback. draw then paints the top,
 * bottom, left and right bands.
 */
package com.cylara.mobiaudit.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.NEWmobiAudit.R;

/**
 * A {@link FrameLayout} subclass which draws a scrim over any
 * insets applied to it.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;

    private Rect insets;

    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ScrimInsetsFrameLayout(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context,
            final AttributeSet attrs, final int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsView, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing starts off and is only turned on by fitSystemWindows, so nothing is painted
        // before any insets are known.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // insets stays null until the first fitSystemWindows call, and without a drawable there is
        // nothing to paint.
        if (insets == null || scrimDrawable == null) {
            return;
        }
        final int restoreCount = canvas.save();
        // Shifting by the scroll offset keeps the bands on the visible edges instead of letting
        // them scroll with the content.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Left
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Right
        scrimBounds.set(width - insets.right, insets.top, width, height
                - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        canvas.restoreToCount(restoreCount);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A copy is kept so that later changes to the caller's Rect do not alter the stored
        // insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }
        // Returning true marks the insets as consumed by this layout.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering the view lets the drawable request redraws while attached, and the
            // reference is cleared again on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Allows the calling container to specify a callback for custom processing
     * when insets change.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
        public void onInsetsChanged(Rect insets);
    }
}
