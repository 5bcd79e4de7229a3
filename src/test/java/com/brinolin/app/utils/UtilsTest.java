package com.brinolin.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void playerLabelsAndSeekBarPercentagesConvertBothWays() {
		assertEquals("0:00", Util.milliSecondsToTimer(0));
		assertEquals("3:07", Util.milliSecondsToTimer(187999));
		assertEquals("1:03:07", Util.milliSecondsToTimer(3787000));

		assertEquals(0, Util.getProgressPercentage(0, 0));
		assertEquals(25, Util.getProgressPercentage(60000, 240000));
		assertEquals(60000, Util.progressToTimer(25, 240000));
		// an hour-long song: no overflow on the way there and back
		assertEquals(50, Util.getProgressPercentage(Util.progressToTimer(50, 3787000), 3787000));
	}

	@Test
	public void lyricsXmlTimesBecomeMilliseconds() {
		assertEquals(1400L, (long) General.DateToLong("00:00:01.400"));
		assertEquals(3723500L, (long) General.DateToLong("01:02:03.500"));
		assertEquals(9500L, (long) General.DateToLong("00:09.500"));
		assertEquals(2600L, (long) General.DateToLong("2600"));
		assertEquals(0L, (long) General.DateToLong("1:x:2"));
		assertEquals(0L, (long) General.DateToLong(null));
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void formValidateIsTrueWithTheMessagesOfEmptyFieldsOnly() {
		EditText name = new EditText(RuntimeEnvironment.getApplication());
		EditText email = new EditText(RuntimeEnvironment.getApplication());
		name.setText("  ");
		email.setText("a@b.example");
		ArrayList<ElementToValidate> fields = new ArrayList<ElementToValidate>();
		fields.add(new ElementToValidate<EditText>(name, EditText.class, "Enter your name"));
		fields.add(new ElementToValidate<EditText>(email, EditText.class, "Enter your e-mail"));

		FormValidate form = new FormValidate(fields);
		assertTrue(form.validate());
		assertEquals("Enter your name", form.getErrorMessage());

		name.setText("Anna");
		assertFalse(form.validate());
	}
}
