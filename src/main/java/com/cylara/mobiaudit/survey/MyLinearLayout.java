package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Root of the comment box. A touch that no child takes (the space around the text field) is
 * reported, and when no other touch follows within {@link #IDLE_TIMEOUT_MS} the listener hears of
 * the idle timeout.
 */
public class MyLinearLayout extends LinearLayout {

	public interface TouchListener {
		void onIdleTimeout();

		void onUserTouch();
	}

	static final long IDLE_TIMEOUT_MS = 500L;

	private TouchListener listener;

	private final Runnable idleCheck = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onIdleTimeout();
			}
		}
	};

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(TouchListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null) {
			listener.onUserTouch();
		}
		removeCallbacks(idleCheck);
		postDelayed(idleCheck, IDLE_TIMEOUT_MS);
		return true;
	}
}
