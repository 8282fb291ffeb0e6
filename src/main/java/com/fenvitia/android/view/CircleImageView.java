/*
 * Draws the image as a centre-cropped circle, with an optional ring border around it. The current
 * drawable is turned into a Bitmap lazily in onDraw. setup then builds a BitmapShader whose matrix
 * scales and centres that bitmap inside the area left over by the border, and it computes the
 * radii of the image circle and the border circle. setup runs again when the size or the border
 * width changes. Each image setter clears the cached bitmap and shader, so the next draw rebuilds
 * them.
 */
package com.fenvitia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvitia.android.library_master.R;

/**
 * 圆形图片（居中裁剪），可带边框：XML 属性 border_width（尺寸，默认 0）、border_color（颜色，默认黑色）。
 */
public class CircleImageView extends ImageView {

	private static final int DEFAULT_BORDER_WIDTH = 0;
	private static final int DEFAULT_BORDER_COLOR = Color.BLACK;

	/**
	 * The view bounds inset by the border width on every side. The image circle radius and the
	 * shader offset are both derived from it.
	 */
	private final RectF mDrawableRect = new RectF();
	private final RectF mBorderRect = new RectF();
	private final Matrix mShaderMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint();
	private final Paint mBorderPaint = new Paint();

	private int mBorderColor = DEFAULT_BORDER_COLOR;
	private int mBorderWidth = DEFAULT_BORDER_WIDTH;

	/**
	 * Cached rendering of the current drawable. Null means onDraw must convert the drawable again.
	 */
	private Bitmap mBitmap;
	private BitmapShader mBitmapShader;
	private float mDrawableRadius;
	private float mBorderRadius;

	public CircleImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.CENTER_CROP);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
			try {
				mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, DEFAULT_BORDER_WIDTH);
				mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, DEFAULT_BORDER_COLOR);
			} finally {
				a.recycle();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Conversion waits until the first draw. setup returns early while the view has zero width
		// or height, so either this call or onSizeChanged is the one that completes the setup.
		if (mBitmap == null) {
			mBitmap = getBitmapFromDrawable(getDrawable());
			setup();
		}
		// Skips drawing when the drawable could not be converted, or when setup has not yet
		// produced a shader.
		if (mBitmap == null || mBitmapShader == null) {
			return;
		}
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mDrawableRadius, mBitmapPaint);
		if (mBorderWidth > 0) {
			// The stroke is centred on mBorderRadius, so half the stroke lies on each side of it.
			// With a radius of (side - width) / 2, the outer edge of the ring touches the view
			// edge.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mBorderRadius, mBorderPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setup();
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	public void setBorderColor(int borderColor) {
		if (borderColor == mBorderColor) {
			return;
		}
		mBorderColor = borderColor;
		mBorderPaint.setColor(mBorderColor);
		invalidate();
	}

	public int getBorderWidth() {
		return mBorderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		if (borderWidth == mBorderWidth) {
			return;
		}
		mBorderWidth = borderWidth;
		// A new width changes both radii and the shader offset, so the whole geometry is
		// recomputed rather than only the paint.
		setup();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetBitmap();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetBitmap();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetBitmap();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		resetBitmap();
	}

	/**
	 * Clears both the bitmap and the shader so that onDraw converts the new drawable before it
	 * draws anything.
	 */
	private void resetBitmap() {
		mBitmap = null;
		mBitmapShader = null;
		invalidate();
	}

	private static Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		try {
			// A ColorDrawable has no intrinsic size, so a 2x2 bitmap holds its colour. CLAMP
			// tiling then stretches that colour over the circle.
			int width = drawable instanceof ColorDrawable ? 2 : drawable.getIntrinsicWidth();
			int height = drawable instanceof ColorDrawable ? 2 : drawable.getIntrinsicHeight();
			// Any other drawable that reports no intrinsic size cannot be rasterised here, so it
			// gives null and nothing is drawn.
			if (width <= 0 || height <= 0) {
				return null;
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private void setup() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setShader(mBitmapShader);

		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);

		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();

		mBorderRect.set(0, 0, getWidth(), getHeight());
		// Example: a 100x80 view with a 4px border gives min((80-4)/2, (100-4)/2) = 38.
		mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2f, (mBorderRect.width() - mBorderWidth) / 2f);

		mDrawableRect.set(mBorderWidth, mBorderWidth, mBorderRect.width() - mBorderWidth,
				mBorderRect.height() - mBorderWidth);
		// For the same view, the rect is (4,4)-(96,76), which is 92x72, so the image radius is 36.
		mDrawableRadius = Math.min(mDrawableRect.height() / 2f, mDrawableRect.width() / 2f);

		// 居中裁剪
		float scale;
		float dx = 0;
		float dy = 0;
		mShaderMatrix.set(null);
		// Compares the aspect ratios by cross-multiplying. Example: a 200x100 bitmap in the 92x72
		// rect gives 200*72 = 14400, which is more than 92*100 = 9200. The bitmap is relatively
		// wider, so scale = 72/100 = 0.36 and dx = (92 - 72) / 2 = 10.
		if (bitmapWidth * mDrawableRect.height() > mDrawableRect.width() * bitmapHeight) {
			scale = mDrawableRect.height() / (float) bitmapHeight;
			dx = (mDrawableRect.width() - bitmapWidth * scale) * 0.5f;
		} else {
			scale = mDrawableRect.width() / (float) bitmapWidth;
			dy = (mDrawableRect.height() - bitmapHeight * scale) * 0.5f;
		}
		mShaderMatrix.setScale(scale, scale);
		// The offsets are rounded to whole pixels and shifted by the border width, because the
		// shader works in view coordinates while the drawable rect starts at (border, border).
		mShaderMatrix.postTranslate((int) (dx + 0.5f) + mBorderWidth, (int) (dy + 0.5f) + mBorderWidth);
		mBitmapShader.setLocalMatrix(mShaderMatrix);
		invalidate();
	}
}
