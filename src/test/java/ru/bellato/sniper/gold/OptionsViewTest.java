/*
 * Drives the options screen under Robolectric, opened from the menu's Options button. It uses the
 * shared camera shadow, so the picture sizes come from a phone camera. The tests check labels
 * built from stored values, the vibration and backlight toggles, and the cycles of picture size
 * and save mode. Each step must be written to the default preferences and shown on its label.
 */
package ru.bellato.sniper.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

/** The options screen, reached from the menu's Options button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainViewTest.PhoneCamera.class)
public class OptionsViewTest {

	/**
	 * The same default preferences the screen writes, so reads here see each click at once.
	 */
	private final SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private OptionsView open() {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		menu.findViewById(R.id.settingsButton).performClick();
		return Robolectric.buildActivity(OptionsView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	private static String label(OptionsView options, int id) {
		return ((TextView) options.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithStoredSlotBackgroundAndDefaultLabels() {
		// Slot 6 selects the opt_slot6 background. No other key is stored, so every label shows
		// its default.
		save.edit().putInt("slot", 6).commit();
		OptionsView options = open();
		assertEquals(R.drawable.opt_slot6, shadowOf(options.findViewById(R.id.opt_gun).getBackground()).getCreatedFromResId());
		assertEquals(options.getString(R.string.optVibrationOn), label(options, R.id.vibration));
		assertEquals(options.getString(R.string.optBacklightOff), label(options, R.id.backlight));
		assertEquals(options.getString(R.string.optPictureSize) + " default", label(options, R.id.pictureSize));
		assertEquals(options.getString(R.string.optSaveOff), label(options, R.id.save));
	}

	@After
	public void cameraBack() {
		// The camera mode is static and shared with MainViewTest, so it is cleared after each
		// test.
		MainViewTest.PhoneCamera.unavailable = null;
	}

	@Test
	public void opensWithDefaultSizeWhenPhoneHasNoCameraOrItIsBusy() {
		// With no camera, or with one that throws on open, the size label still falls back to
		// default.
		for (String unavailable : new String[] { "none", "busy" }) {
			MainViewTest.PhoneCamera.unavailable = unavailable;
			OptionsView options = open();
			assertEquals(options.getString(R.string.optPictureSize) + " default", label(options, R.id.pictureSize));
		}
	}

	@Test
	public void vibrationAndBacklightToggleAndVibrateOnlyWhenSwitchedOn() {
		OptionsView options = open();
		ShadowVibrator vibrator = shadowOf((Vibrator) options.getSystemService(Context.VIBRATOR_SERVICE));
		// Vibration starts on, so the first click turns it off without a buzz, and the second
		// turns it on and buzzes for 200 ms.
		options.findViewById(R.id.buttonVibrate).performClick();
		assertFalse(save.getBoolean("vibrationOn", true));
		assertEquals(options.getString(R.string.optVibrationOff), label(options, R.id.vibration));
		assertFalse(vibrator.isVibrating());
		options.findViewById(R.id.buttonVibrate).performClick();
		assertTrue(save.getBoolean("vibrationOn", false));
		assertEquals(200L, vibrator.getMilliseconds());

		// Backlight starts off, so the first click turns it on and the second turns it off again.
		options.findViewById(R.id.buttonBacklight).performClick();
		assertTrue(save.getBoolean("backlight", false));
		assertEquals(options.getString(R.string.optBacklightOn), label(options, R.id.backlight));
		options.findViewById(R.id.buttonBacklight).performClick();
		assertFalse(save.getBoolean("backlight", true));
	}

	@Test
	public void pictureSizeAndSaveModeCycleAndStoreEachStep() {
		OptionsView options = open();
		// Starting from default, each click steps to the next listed size and finally wraps back
		// to default.
		String[] sizes = { "320x240", "640x480", "800x600", "default" };
		for (String size : sizes) {
			options.findViewById(R.id.buttonPictureSize).performClick();
			assertEquals(size, save.getString("pictureSize", null));
			assertEquals(options.getString(R.string.optPictureSize) + " " + size, label(options, R.id.pictureSize));
		}
		// A stored size the camera does not list stays as it is.
		save.edit().putString("pictureSize", "1x1").commit();
		options.findViewById(R.id.buttonPictureSize).performClick();
		assertEquals("1x1", save.getString("pictureSize", null));

		// Starting from off, the modes run from bazooka through bullet3 and back to off, and each
		// step stores the mode and sets its label.
		String[] modes = { "bazooka", "auto", "headshot", "blood", "reticle", "bullet1", "bullet2", "bullet3", "off" };
		int[] labels = { R.string.optSaveBazooka, R.string.optSaveAuto, R.string.optSaveHeadshot, R.string.optSaveBlood,
				R.string.optSaveReticle, R.string.optSaveBullet1, R.string.optSaveBullet2, R.string.optSaveBullet3, R.string.optSaveOff };
		for (int i = 0; i < modes.length; i++) {
			options.findViewById(R.id.buttonSave).performClick();
			assertEquals(modes[i], save.getString("save", null));
			assertEquals(options.getString(labels[i]), label(options, R.id.save));
		}
		// An unknown mode moves on to bazooka.
		save.edit().putString("save", "unknown").commit();
		options.findViewById(R.id.buttonSave).performClick();
		assertEquals("bazooka", save.getString("save", null));
	}
}
