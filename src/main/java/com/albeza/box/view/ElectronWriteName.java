/*
 * Draws finger strokes into an off-screen bitmap that onDraw copies to the screen, so strokes
 * persist between frames. Each touch-down starts a new path that every move and lift extends and
 * redraws into the bitmap. isSignature reports whether anything was drawn, and setSignature(false)
 * paints the bitmap white.
 */
package com.albeza.box.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * 电子签名板：白底黑笔，按下一次记一笔
 */
public class ElectronWriteName extends View {

	/** 笔画数 */
	public int intNum = 0;
	private boolean signature = false;
	private Bitmap bitmap;
	private Canvas canvas;
	private final Path path = new Path();
	private final Paint paint = new Paint();
	private float lastX, lastY;

	public ElectronWriteName(Context context, int screenWidth, int screenHeight) {
		super(context);
		// At least 1x1, since Bitmap.createBitmap rejects zero sizes.
		bitmap = Bitmap.createBitmap(Math.max(screenWidth, 1), Math.max(screenHeight, 1), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		paint.setAntiAlias(false);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(Color.WHITE);
		c.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Counts touch-downs, including taps that never move; clearing through setSignature
			// does not reset it.
			intNum++;
			path.reset();
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// lastX and lastY still hold the previous event here, so the curve uses the previous
			// point as its control and ends halfway to the new one, which smooths the stroke.
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			canvas.drawPath(path, paint);
			signature = true;
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			canvas.drawPath(path, paint);
			signature = true;
			break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	public boolean isSignature() {
		return signature;
	}

	/** false 时清空签名 */
	public void setSignature(boolean signature) {
		this.signature = signature;
		if (!signature && canvas != null) {
			canvas.drawColor(Color.WHITE);
			invalidate();
		}
	}

	public void recyBitp() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
		canvas = null;
	}
}
