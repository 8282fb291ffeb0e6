/*
 * Number pad that builds an amount, or several amounts joined by "+", in a text buffer and shows
 * it in the TextView given to setTextView, which must be set before any key is pressed. When the
 * pad is inflated from a layout, onFinishInflate turns each key's integer tag into its view id.
 * onClick then dispatches on that id: digits and the point go through keyPressed, while the other
 * keys delete, append "+", clear, total through add, or pass the click to the pay listener.
 * btn_add replaces btn_pay after a "+" is typed and gives way to it again once the amounts are
 * totalled, cleared or deleted.
 */
package com.albeza.box.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class Numpad extends LinearLayout implements View.OnClickListener {
	private TextView textView;
	StringBuffer stringBuffer = new StringBuffer();
	List<Float> list = new ArrayList<Float>();
	OnClickListener lis;
	Button btn_pay,btn_add;
	
	public Numpad(Context context) {
		this(context, null);
	}

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater nLayoutInflater = LayoutInflater.from(context);
		nLayoutInflater.inflate(R.layout.view_numpad, this, true);

	}

	@Override
	protected void onFinishInflate() {
		// Runs only when this view is inflated from a layout, so a Numpad built in code gets no
		// key listeners.
		eventOnClick(this);
		super.onFinishInflate();
	}

	private void eventOnClick(ViewGroup viewGroup) {
		for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
			View v = viewGroup.getChildAt(i);
			// Only nested LinearLayouts are searched; keys inside other container types are not
			// wired.
			if (v instanceof LinearLayout) {
				eventOnClick((ViewGroup) v);
			} else if (v instanceof Button
					|| v instanceof RelativeLayout) {
				// Each key needs an integer tag; it becomes the view id that onClick switches on,
				// and ids 15 and 16 also fill btn_pay and btn_add.
				int id = Integer.parseInt(v.getTag().toString());
				v.setId(id);
				v.setOnClickListener(this);
				if(id == 15)
				    btn_pay = (Button) v;
				else if(id == 16)
					btn_add = (Button) v;
			}
		}
	}
	
	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	public void setPayCardListener(OnClickListener lis){
		this.lis = lis;
	}

	/**
	 * Clears the text and the buffer but, unlike key 14, leaves the pay and total buttons as they
	 * are.
	 */
	public void Restart() {
		if(textView != null)
			textView.setText("");
		stringBuffer = new StringBuffer();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Ids 1 to 9 type their digit, 10 types the point and 11 types zero.
		case 1:
			keyPressed("1");
			break;
		case 2:
			keyPressed("2");
			break;
		case 3:
			keyPressed("3");
			break;
		case 4:
			keyPressed("4");
			break;
		case 5:
			keyPressed("5");
			break;
		case 6:
			keyPressed("6");
			break;
		case 7:
			keyPressed("7");
			break;
		case 8:
			keyPressed("8");
			break;
		case 9:
			keyPressed("9");
			break;
		case 10:
			keyPressed(".");
			break;
		case 11:
			keyPressed("0");
			break;
		case 12:
			// Backspace; once no "+" remains, the total key is hidden and pay is shown again.
			String aa = stringBuffer.toString();
			if (TextUtils.isEmpty(aa))
				break;
			stringBuffer.deleteCharAt(aa.length() - 1);
			textView.setText(stringBuffer.toString());
			aa = stringBuffer.toString();
			if(TextUtils.isEmpty(aa)){
				btn_add.setVisibility(View.GONE);
				btn_pay.setVisibility(View.VISIBLE);
			}else if(!aa.contains("+")){
				btn_add.setVisibility(View.GONE);
				btn_pay.setVisibility(View.VISIBLE);
			}
			break;
		case 13:
			String str = stringBuffer.toString();
			// A "+" is added only after text that does not already end in "+", so the buffer never
			// starts with "+" or holds two in a row.
			if(TextUtils.isEmpty(str) || str.endsWith("+"))
				return;
			stringBuffer.append("+");
			textView.setText(stringBuffer.toString());
			btn_add.setVisibility(View.VISIBLE);
			btn_pay.setVisibility(View.GONE);
			break;
		case 14:
			if(textView != null)
				textView.setText("");
			stringBuffer = new StringBuffer();
			btn_add.setVisibility(View.GONE);
			btn_pay.setVisibility(View.VISIBLE);
			break;
		case 15:
			if (null != lis) {
				lis.onClick(v);
			}
			break;
		case 16:
			add();
			btn_add.setVisibility(View.GONE);
			btn_pay.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void add(){
		String str = stringBuffer.toString();
		if(TextUtils.isEmpty(str))
			return;
		// "+" is swapped for "@" because split takes a regex, e.g. "12+3.5" splits into 12 and
		// 3.5, for a total of 15.5.
		String[] arrs = str.replace("+", "@").split("@");
		double total = 0;
		for(String s : arrs){
			if(!TextUtils.isEmpty(s))
				total = MathUtil.add(total, Double.valueOf(s));
		}
		// A ".00" in MathUtil.twoNumber's text is dropped, and the result becomes the new buffer,
		// so further keys extend it.
		String number = MathUtil.twoNumber(total).replace(".00", "");
		textView.setText(number);
		stringBuffer = new StringBuffer(number);
	}

	private void keyPressed(String ch) {
		String aa = stringBuffer.toString();
		// On an empty buffer a point starts as "0."; any other key is just appended.
		if(TextUtils.isEmpty(aa))
		{
			if (ch.equals(".")){
				stringBuffer.append("0");
				stringBuffer.append(ch);
				textView.setText(stringBuffer.toString());
			} else if (ch.equals("0")) {
				stringBuffer.append(ch);
				textView.setText(stringBuffer.toString());
			} else {
				stringBuffer.append(ch);
				textView.setText(stringBuffer.toString());
			}
		}
		else
		{
			if(aa.contains("+")){
				// a is the amount being typed after the last "+"; the rules below match those for
				// a buffer with no "+".
				String a = aa.substring(aa.lastIndexOf("+") + 1, aa.length());
				if(TextUtils.isEmpty(a)){
					if (ch.equals(".")){
						stringBuffer.append("0");
						stringBuffer.append(ch);
						textView.setText(stringBuffer.toString());
					} else if (ch.equals("0")) {
						stringBuffer.append(ch);
						textView.setText(stringBuffer.toString());
					} else {
						stringBuffer.append(ch);
						textView.setText(stringBuffer.toString());
					}
				}else if(a.contains(".")){
					// Rejects a second point and stops at two decimals: "12.5" gives 4-2=2 and
					// accepts, while "12.50" gives 3 and rejects.
					if(!ch.equals(".") && a.length()-a.indexOf(".") != 3){
						stringBuffer.append(ch);
						textView.setText(stringBuffer.toString());
					}
				}else{
					// With 7 whole digits, only the point is accepted.
					if(a.length() == 7){
						if(ch.equals(".")){
							stringBuffer.append(ch);
							textView.setText(stringBuffer.toString());
						}
					}else{
						if ("0".equals(a) && !".".equals(ch))
			            {
			 	        	// Drops a lone leading zero before a digit, e.g. "5+0" followed by 7
			 	        	// gives "5+7".
			 	        	stringBuffer.deleteCharAt(aa.length() -1);
			            }
						stringBuffer.append(ch);
					    textView.setText(stringBuffer.toString());
					}
				}
			}else{
		       if(aa.contains(".")){
				   if(!ch.equals(".") && aa.length()-aa.indexOf(".") != 3){
					   stringBuffer.append(ch);
					   textView.setText(stringBuffer.toString());
				   }
				}else{
					if(aa.length() == 7){
						if(ch.equals(".")){
							stringBuffer.append(ch);
							textView.setText(stringBuffer.toString());
						}
					}else{
						// The same rule for the first amount: "0" followed by 3 gives "3".
						if ("0".equals(stringBuffer.toString()) && !".".equals(ch))
			            {
			 	        	stringBuffer = new StringBuffer();
			            }
						stringBuffer.append(ch);
					    textView.setText(stringBuffer.toString());
					}
				}
			}
		}
	}

	@Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the pad discards the amount being typed and, like the clear key, shows pay again.
        if(visibility == View.GONE){
        	if(null != textView){
        		textView.setText("");
        		stringBuffer = new StringBuffer();
        		btn_add.setVisibility(View.GONE);
        		btn_pay.setVisibility(View.VISIBLE);
        	}
        }
    }
}
