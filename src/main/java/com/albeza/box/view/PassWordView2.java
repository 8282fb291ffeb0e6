/*
 * A box split into `number` equal slots (4 by default) that draws one filled dot per entered
 * digit. Callers add digits with setLetter and remove them with delectLetter. The buffer length,
 * kept in step, is what onDraw uses to decide how many dots to fill. When the box fills and an
 * InPutSetListener is set, the code is reported at once. Otherwise an InPutSetPassListener runs a
 * set-then-confirm flow one second later: the first full entry is stored in result and the slots
 * are cleared; a matching second entry reports success, and a mismatch clears both so entry starts
 * over.
 */
package com.albeza.box.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.albeza.box.app.cjkxfb.R;

public class PassWordView2 extends View {
    private Paint mPaint_line, mPaint_circle;
    /**
     * The loop reads only attributes present in the XML, so any that are absent leave these fields
     * at 0 (a transparent colour, a zero radius or width).
     */
    private int lineColor, lineWidth, circleColor, circleRadius, number = 4;
    private int step=0;
    private StringBuffer stringBuffer = new StringBuffer();
    String result;
    private InPutSetPassListener listener;
    private InPutSetListener inPutSetListener;

    public PassWordView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PassWordView2, defStyle, 0);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.PassWordView2_lineColor:
                    lineColor = typedArray.getColor(attr, Color.GREEN);
                    break;
                case R.styleable.PassWordView2_lineWidth:
                    // COMPLEX_UNIT_PX means this fallback is 8 raw pixels, with no density
                    // scaling.
                    lineWidth = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 8, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.PassWordView2_circleColor:
                    circleColor = typedArray.getColor(attr, Color.RED);
                    break;
                case R.styleable.PassWordView2_circleRadius:
                    circleRadius = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 8, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.PassWordView2_number:
                    // When the attribute is missing, number keeps its field default of 4, so the
                    // divisions by number in onMeasure and onDraw always have slots.
                    number=typedArray.getInt(attr,4);
                    break;
            }
        }
        typedArray.recycle();
        mPaint_line = new Paint();
        mPaint_line.setStrokeWidth(lineWidth);
        mPaint_line.setAntiAlias(true);
        mPaint_line.setStyle(Paint.Style.STROKE);
        mPaint_line.setColor(lineColor);
        mPaint_circle = new Paint();
        mPaint_circle.setStrokeWidth(1);
        mPaint_circle.setAntiAlias(true);
        mPaint_circle.setStyle(Paint.Style.FILL);
        mPaint_circle.setColor(circleColor);
    }

    public PassWordView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PassWordView2(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 400 and number 4 give dis 100 and centerDis 50, so dots are centred at x
        // 50, 150, 250 and 350, with divider lines at x 100, 200 and 300.
        int dis = getWidth() / number;
        int centerDis = dis / 2;
        // A stroke along the bounds is half clipped by the canvas, so the border is drawn at
        // double width to show about lineWidth; the dividers then reset the width to lineWidth.
        mPaint_line.setStrokeWidth(lineWidth * 2);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint_line);
        for (int i = 0; i < number; i++) {
            if (i < step) {
                canvas.drawCircle(i * dis + centerDis, getHeight() / 2, circleRadius, mPaint_circle);
            }
            if (i != 0) {
                mPaint_line.setStrokeWidth(lineWidth);
                canvas.drawLine(i * dis, 0, i * dis, getHeight(), mPaint_line);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is width divided by number, so each slot is square (400 wide with 4 slots gives
        // 100 high); the height spec is not used.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec) / number);
    }

    public void setInPutSetPassListener(InPutSetPassListener listener) {
        this.listener = listener;
    }

    public void setInPutSetListener(InPutSetListener inPutSetListener) {
        this.inPutSetListener = inPutSetListener;
    }

    public void setLetter(int value) {
        // Once the buffer is full, further digits are ignored until onReset or delectLetter
        // shortens it.
        if (stringBuffer.length() != number) {
            stringBuffer.append(value);
            step = stringBuffer.length();
            if (step == number) {
                if (inPutSetListener != null)
                    inPutSetListener.inputSuccess(stringBuffer.toString());
                else {
                    if (listener != null) {
                        // new Handler() binds to the calling thread's Looper, so setLetter must be
                        // called on a thread that has one, such as the UI thread. The one-second
                        // delay lets the last dot show before the slots are cleared.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // An empty result means this was the first full entry of the
                                // set-then-confirm flow.
                                if (TextUtils.isEmpty(result)) {
                                    result = stringBuffer.toString();
                                    listener.firstInputResult(result);
                                    onReset();
                                } else {
                                    if (result.equals(stringBuffer.toString())) {
                                        listener.inputSuccess(result);
                                    } else {
                                        listener.differentInput();
                                        // Clearing result makes the next full entry count as a new
                                        // first entry.
                                        result = null;
                                        onReset();
                                    }
                                }
                            }
                        }, 1000);
                    }
                }
            }
            postInvalidate();
        }
    }

    public void delectLetter() {
        if (step != 0) {
            // step always equals the buffer length, so this removes the last digit.
            stringBuffer.deleteCharAt(step - 1);
            step = stringBuffer.length();
            postInvalidate();
        }
    }

    public void onReset() {
        // step equals the length, so this empties the whole buffer.
        stringBuffer.delete(0, step);
        step = 0;
        postInvalidate();
    }

    public String getText() {
        return stringBuffer.toString();
    }

    public interface InPutSetPassListener {
        void firstInputResult(String result);

        void inputSuccess(String result);

        void differentInput();
    }

    public interface InPutSetListener {
        void inputSuccess(String result);
    }
}
