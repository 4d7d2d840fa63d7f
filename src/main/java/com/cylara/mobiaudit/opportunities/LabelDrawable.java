package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.NEWmobiAudit.R;

/**
 * A marker label (a group's row count, or "..." while a logo loads) drawn as a white disc with
 * centered text in the head of the pin. It draws from the pin bounds it is given, since it is
 * layered over the pin without bounds of its own.
 */
public class LabelDrawable extends Drawable {

	private final String label;
	private final Rect head;
	private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabelDrawable(Context context, String label, Rect pinBounds) {
		this.label = label;
		// The head of a 58 px wide pin is x 8..50, y 2..44, scaled to the pin's width.
		double scale = pinBounds.width() / 58d;
		int left = pinBounds.left + (int) Math.ceil(8 * scale);
		int top = pinBounds.top + (int) Math.ceil(2 * scale);
		head = new Rect(left, top, left + (int) Math.floor(42 * scale), top + (int) Math.floor(42 * scale));

		discPaint.setColor(Color.WHITE);
		textPaint.setColor(context.getResources().getColor(R.color.color_primary));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(head.height() * 0.5f);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawCircle(head.exactCenterX(), head.exactCenterY(), head.width() / 2f, discPaint);
		float baseline = head.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(label, head.exactCenterX(), baseline, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		discPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		discPaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
