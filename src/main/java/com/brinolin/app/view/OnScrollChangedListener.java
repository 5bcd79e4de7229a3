/*
 * Callback that receives an ObservableScrollView's new and previous scroll positions.
 */
package com.brinolin.app.view;

public interface OnScrollChangedListener
{
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
