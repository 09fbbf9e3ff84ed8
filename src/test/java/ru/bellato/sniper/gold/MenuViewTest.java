/*
 * Drives the launcher menu under Robolectric. The tests check the buttons' fonts and the title's
 * fire animation, and which screen each button and the title start. They also check the loading
 * toast and the continue label after the scope returns, and that exit resets the stored magazine.
 */
package ru.bellato.sniper.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The launcher, run as the app starts it; the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class MenuViewTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh, fully set up menu.
	 */
	private final ActivityController<MenuView> controller = Robolectric.buildActivity(MenuView.class).setup();
	private final MenuView menu = controller.get();

	private Intent click(int id) {
		menu.findViewById(id).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void opensWithAssetFontAndFireAnimationUntilPause() {
		int[] buttons = { R.id.startButton, R.id.armoryButton, R.id.storyButton, R.id.settingsButton, R.id.exitButton };
		for (int id : buttons) {
			Typeface font = ((Button) menu.findViewById(id)).getTypeface();
			assertNotNull(font);
			assertNotSame(Typeface.DEFAULT, font);
		}
		// The title animation is checked after the window gains focus and again after pause, which
		// must stop it.
		controller.windowFocusChanged(true);
		AnimationDrawable fire = (AnimationDrawable) menu.findViewById(R.id.title).getBackground();
		assertTrue(fire.isRunning());
		controller.pause();
		assertFalse(fire.isRunning());
	}

	@Test
	public void startShowsLoadingOpensScopeAndReadsContinueOnReturn() {
		opens(R.id.startButton, MainView.class);
		assertEquals(menu.getString(R.string.loadingTitle), ShadowToast.getTextOfLatestToast());
		// Start must use startActivityForResult; a cancelled result coming back relabels the
		// button as continue.
		ShadowActivity.IntentForResult forResult = shadowOf(menu).getNextStartedActivityForResult();
		assertNotNull(forResult);
		shadowOf(menu).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
		assertEquals(menu.getString(R.string.continueTitle), ((Button) menu.findViewById(R.id.startButton)).getText().toString());
	}

	@Test
	public void menuOpensArmoryStoryOptionsAndAboutWithTheirTexts() {
		opens(R.id.armoryButton, ArmoryView.class);
		opens(R.id.settingsButton, OptionsView.class);
		// The opened screens are built from the intents the menu started, and their first content
		// child must show the expected text.
		assertShows(R.string.storyText, Robolectric.buildActivity(StoryView.class, opens(R.id.storyButton, StoryView.class)).setup().get());
		assertShows(R.string.aboutText, Robolectric.buildActivity(AboutView.class, opens(R.id.title, AboutView.class)).setup().get());
	}

	private Intent opens(int id, Class<? extends Activity> screen) {
		Intent intent = click(id);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void assertShows(int text, Activity screen) {
		// Takes the content view's first child as the screen's text view.
		TextView shown = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(text), shown.getText().toString());
	}

	@Test
	public void exitStoresEmptyMagazineAndCloses() {
		// Seven stored rounds make the reset to 0 visible, and the default of -1 tells a stored 0
		// apart from a missing key.
		PreferenceManager.getDefaultSharedPreferences(menu).edit().putInt("bullets", 7).commit();
		click(R.id.exitButton);
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(menu).getInt("bullets", -1));
		assertTrue(menu.isFinishing());
	}
}
