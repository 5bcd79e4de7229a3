// Stand-in for the android-wheel array adapter (kankan.wheel.widget.adapters.ArrayWheelAdapter): the items a WheelView shows.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public String[] getItemTexts() {
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = String.valueOf(items[i]);
		}
		return texts;
	}
}
