/*
 * A ScrollView subclass whose only code passes its context and layout attributes through to
 * ScrollView.
 */
package com.brinolin.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that an OnScrollChangedListener names.
 */
public class ObservableScrollView extends ScrollView {

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
