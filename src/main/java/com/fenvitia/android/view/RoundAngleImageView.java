/*
 * Clips the image drawing to a rounded rectangle that covers the whole view, with separate
 * horizontal and vertical corner radii in pixels. The radii default to 5dp and can be set from XML
 * or through setRoundAngle. onDraw saves the canvas, applies the clip, lets ImageView draw, and
 * then restores the canvas.
 */
package com.fenvitia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvitia.android.library_master.R;

/**
 * 圆角图片：XML 属性 roundAngleWidth、roundAngleHeight（尺寸，圆角的横向、纵向半径，默认 5dp）。
 */
public class RoundAngleImageView extends ImageView {

	private int roundWidth;
	private int roundHeight;
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundAngleImageView(Context context) {
		this(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Converts 5dp to pixels, rounded to the nearest whole pixel. Example: density 2.0 gives
		// 10, and density 1.5 gives 7.5 + 0.5, which truncates to 8.
		int def = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
		roundWidth = def;
		roundHeight = def;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
			try {
				roundWidth = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundAngleWidth, def);
				roundHeight = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundAngleHeight, def);
			} finally {
				a.recycle();
			}
		}
	}

	public int getRoundWidth() {
		return roundWidth;
	}

	public int getRoundHeight() {
		return roundHeight;
	}

	/**
	 * 设置圆角半径（像素）
	 */
	public void setRoundAngle(int width, int height) {
		this.roundWidth = width;
		this.roundHeight = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving first and restoring to this count afterwards keeps the clip from affecting later
		// drawing on the shared canvas.
		int saveCount = canvas.save();
		// When both radii are zero, no clip is added, because a plain rectangle would not cut
		// anything off.
		if (roundWidth > 0 || roundHeight > 0) {
			clipPath.reset();
			rect.set(0, 0, getWidth(), getHeight());
			clipPath.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
