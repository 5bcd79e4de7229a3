/*
 * Drives the real app start under Robolectric with native graphics. It builds the splash screen,
 * taps it, follows the started intent to the landing screen and waits for the greeting that
 * background work fills in. It then walks the landing window's view tree, printing each visible
 * non-empty text, and renders the whole window into a PNG under target. The server and the waiting
 * and next helpers come from AppTestBase.
 */
package com.brinolin.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinolin.app.plus.LandingActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: SplashActivity, then the landing screen as a tap goes on to it. Prints the texts the landing screen
 * shows and saves a picture of it as target/landing.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.llSplash).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		LandingActivity landing = next(splash, LandingActivity.class);
		final TextView greeting = (TextView) landing.findViewById(R.id.txtLandingText);
		// The greeting is filled in after a background load, so the picture is taken only once it
		// has text; waitFor fails after 60 seconds.
		waitFor(() -> greeting.getText().length() > 0);

		View root = landing.getWindow().getDecorView();
		print(root);
		// The bitmap takes its size from the decor view, which setup() has already laid out;
		// native graphics mode makes draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/landing.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the landing screen: target/landing.png");
	}

	private static void print(View v) {
		// A view that is invisible or gone is skipped together with all its children, so hidden
		// texts are never printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
