package com.brinolin.app.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text in which a range can be selected and read back. The selection is drawn in the selection
 * colour. While the selection controls are shown, dragging a finger moves the nearer end of the
 * selection to the character under it.
 */
public class SelectableTextView extends TextView {

	private int selectionColor = Color.parseColor("#8033B5E5");
	private BackgroundColorSpan selectionSpan;
	private int selectionStart = -1, selectionEnd = -1;
	private boolean controlsShown = false;
	private SelectionInfo selectionInfo = new SelectionInfo();

	public SelectableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The selected text, read when asked.
	 */
	public class SelectionInfo {
		public CharSequence getSelectedText() {
			if (selectionStart < 0 || selectionEnd <= selectionStart)
				return "";
			return getText().subSequence(selectionStart, selectionEnd);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// spannable, so the selection can be marked in the text
		super.setText(text, BufferType.SPANNABLE);
		selectionStart = -1;
		selectionEnd = -1;
		selectionSpan = null;
	}

	public SelectionInfo getSelection() {
		return selectionInfo;
	}

	public void setDefaultSelectionColor(int color) {
		selectionColor = color;
	}

	public void setSelection(int start, int end) {
		int length = getText().length();
		start = Math.max(0, Math.min(start, length));
		end = Math.max(start, Math.min(end, length));
		Spannable text = (Spannable) getText();
		if (selectionSpan != null)
			text.removeSpan(selectionSpan);
		selectionSpan = new BackgroundColorSpan(selectionColor);
		text.setSpan(selectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		selectionStart = start;
		selectionEnd = end;
	}

	public void removeSelection() {
		if (selectionSpan != null)
			((Spannable) getText()).removeSpan(selectionSpan);
		selectionSpan = null;
		selectionStart = -1;
		selectionEnd = -1;
	}

	public void showSelectionControls(int start, int end) {
		setSelection(start, end);
		controlsShown = true;
	}

	public void hideCursor() {
		controlsShown = false;
		setCursorVisible(false);
	}

	/**
	 * Offset of the character at the point (x, y) of this view, or -1 when no character is there.
	 */
	public int getPreciseOffset(int x, int y) {
		Layout layout = getLayout();
		if (layout == null)
			return -1;
		int py = y - getTotalPaddingTop() + getScrollY();
		int px = x - getTotalPaddingLeft() + getScrollX();
		if (py < 0 || py > layout.getHeight())
			return -1;
		int line = layout.getLineForVertical(py);
		if (px < layout.getLineLeft(line) || px > layout.getLineRight(line))
			return -1;
		return layout.getOffsetForHorizontal(line, px);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (controlsShown && selectionStart > -1 && event.getAction() == MotionEvent.ACTION_MOVE) {
			int offset = getPreciseOffset((int) event.getX(), (int) event.getY());
			if (offset > -1) {
				if (offset < selectionStart || offset - selectionStart < selectionEnd - 1 - offset)
					setSelection(offset, selectionEnd);
				else
					setSelection(selectionStart, offset + 1);
			}
		}
		return super.onTouchEvent(event);
	}
}
