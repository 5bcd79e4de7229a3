package com.brinolin.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line title that scrolls sideways when it is longer than the view.
 */
public class MarqueeViewSingle extends TextView {

	public MarqueeViewSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setHorizontallyScrolling(true);
	}

	public void setText1(String text) {
		setText(text);
	}

	public void startMarquee() {
		// a TextView runs its marquee while it is selected
		setSelected(true);
	}
}
