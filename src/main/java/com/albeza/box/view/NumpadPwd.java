/*
 * A digit keypad that turns button taps into key-down events on a target TextView. Once inflation
 * finishes, onFinishInflate walks the inflated tree, gives every Button an id parsed from its tag
 * and sends its clicks to onClick. onClick maps ids 1 to 12 to key codes and passes them to
 * keyPressed. setTextView must be called before taps have any effect; until then each tap is only
 * logged. A ToneGenerator is created in the constructor and released when the view leaves its
 * window, and hiding the pad with GONE clears the target's text.
 */
package com.albeza.box.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitia.android.log.LogUtils;
import com.albeza.box.app.cjkxfb.R;

/**
 * 自定义密码数字键盘组件
 */
public class NumpadPwd extends LinearLayout implements View.OnClickListener {

	/**
	 * Guards both the creation of mToneGenerator in the constructor and its release in
	 * onDetachedFromWindow.
	 */
	private Object mToneGeneratorLock = new Object();
	private ToneGenerator mToneGenerator;
	private AudioManager audioManager;

	private TextView textView;

	public NumpadPwd(Context context) {
		this(context, null);
	}

	public NumpadPwd(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_pwd_numpad, this, true);

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					// The ToneGenerator constructor throws a RuntimeException when audio cannot be
					// set up; the field then stays null, and ThreadPlayTone checks for null before
					// use. Volume 60 is on ToneGenerator's 0 to 100 scale.
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
				} catch (RuntimeException e) {
					mToneGenerator = null;
				}
			}
		}

		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	@Override
	protected void onFinishInflate() {
		// The constructor has already inflated the keypad layout into this view, so every button
		// exists when the tree is walked here.
		eventOnClick(this);
		super.onFinishInflate();
	}

	/**
	 * 递归遍历子控件，按钮的 tag 作为其 id 并绑定点击事件
	 */
	private void eventOnClick(ViewGroup g) {
		int cnum = g.getChildCount();
		for (int i = 0; i < cnum; i++) {
			View v = g.getChildAt(i);
			if (v instanceof ViewGroup) {
				eventOnClick((ViewGroup) v);
			} else if (v instanceof Button) {
				// Each Button needs a tag holding an integer string: a missing tag throws
				// NullPointerException and a non-numeric one throws NumberFormatException.
				int id = Integer.parseInt(v.getTag().toString());
				// The tag value replaces any id from the layout, so onClick can switch on the tag
				// numbers 1 to 12.
				v.setId(id);
				v.setOnClickListener(this);
			}
		}
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public void onClick(View v) {
		// Ids 1 to 9 are the digits, 10 is the period, 11 is zero and 12 is delete; any other id
		// is ignored.
		switch (v.getId()) {
		case 1:
			keyPressed(KeyEvent.KEYCODE_1);
			playTone(1);
			break;
		case 2:
			keyPressed(KeyEvent.KEYCODE_2);
			playTone(2);
			break;
		case 3:
			keyPressed(KeyEvent.KEYCODE_3);
			playTone(3);
			break;
		case 4:
			keyPressed(KeyEvent.KEYCODE_4);
			playTone(4);
			break;
		case 5:
			keyPressed(KeyEvent.KEYCODE_5);
			playTone(5);
			break;
		case 6:
			keyPressed(KeyEvent.KEYCODE_6);
			playTone(6);
			break;
		case 7:
			keyPressed(KeyEvent.KEYCODE_7);
			playTone(7);
			break;
		case 8:
			keyPressed(KeyEvent.KEYCODE_8);
			playTone(8);
			break;
		case 9:
			keyPressed(KeyEvent.KEYCODE_9);
			playTone(9);
			break;
		case 10:
			keyPressed(KeyEvent.KEYCODE_PERIOD);
			playTone(7);
			break;
		case 11:
			keyPressed(KeyEvent.KEYCODE_0);
			playTone(0);
			break;
		case 12:
			keyPressed(KeyEvent.KEYCODE_DEL);
			playTone(21);
			break;

		default:
			break;
		}
	}

	private void keyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);

        if (textView != null) {
        	LogUtils.d("ok");
        	// Sending onKeyDown lets the TextView's own key handling apply the key where the view
        	// accepts input, so digits and delete act as keyboard keys would.
        	textView.onKeyDown(keyCode, event);
		}else {
			LogUtils.d("err");
		}
	}
	/**
	 * 按键音（目前不播放）
	 * 
	 * @param tone
	 */
	private void playTone(int tone) {
	}

	/**
	 * Plays one ToneGenerator tone for 100 ms. It skips tones of 0 or below, silent and vibrate
	 * ringer modes, and a generator that failed to start.
	 */
	class ThreadPlayTone extends Thread {
		int tone = -1;

		public ThreadPlayTone(int index) {
			tone = index;
		}

		@Override
		public void run() {
			if (tone <= 0) return; // 去除0，#， ，一系列非法tone
			int ringerMode = audioManager.getRingerMode();
			if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE))
				return;
			if (mToneGenerator == null) {
				return;
			}
			mToneGenerator.startTone(tone, 100);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// 键盘离开窗口（界面销毁）时释放本实例的 ToneGenerator
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// numpad 隐藏(GONE)时清空输入框
		super.onVisibilityChanged(changedView, visibility);
		// Only GONE clears the text; INVISIBLE leaves it in place.
		if (visibility == View.GONE) {
			if (textView != null) {
				textView.setText("");
			}
		}
	}
}
