/*
 * A vertical stack of a + button, the value and a - button. Both buttons share one click rule that
 * steps by interval, wraps, and then notifies a NumberPickerHost context. changeCurrent is the one
 * place that stores the value and redraws the text. The range and interval setters take effect on
 * the next click without touching the shown value.
 */
package com.valrenia.endurance.view.component.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A value between min and max with a down and an up button that step it by the interval,
 * wrapping round at the ends. Each touch tells the host activity, a NumberPickerHost. The
 * default range, 1 to 60, suits the update interval in minutes.
 */
public class NumberPicker extends LinearLayout {

	int current = 1;
	int min = 1;
	int max = 60;
	int interval = 1;
	boolean zero_prefixed = false;
	TextView value_text;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addView(createButton("+", 1));
		value_text = new TextView(context);
		value_text.setGravity(Gravity.CENTER);
		addView(value_text);
		addView(createButton("-", -1));
		// Draws the starting value; value_text must already exist, which is why it is created
		// before this call.
		changeCurrent(current);
	}

	Button createButton(String text, final int direction) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int next = current + direction * interval;
				// Wraps to the opposite end rather than carrying the remainder: with min 0, max 55
				// and interval 5, a + from 55 gives 0.
				changeCurrent(next > max ? min : next < min ? max : next);
				if (getContext() instanceof NumberPickerHost) {
					((NumberPickerHost) getContext()).numberPickerClicked();
				}
			}
		});
		return button;
	}

	public int getCurrent() {
		return current;
	}

	public void changeCurrent(int current) {
		this.current = current;
		value_text.setText(zero_prefixed ? String.format("%02d", current) : "" + current);
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setZeroPrefixed(boolean zero_prefixed) {
		this.zero_prefixed = zero_prefixed;
		changeCurrent(current);
	}
}
