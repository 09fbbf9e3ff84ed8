/*
 * Drives the two armory pages under Robolectric, reaching page one through the menu's Armory
 * button. Picking a slot on either page must store its number, zero the stored magazine count and
 * finish the page. Next and back must each start the other page and finish the current one.
 */
package ru.bellato.sniper.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Both armory pages, reached from the menu's Armory button. */
@RunWith(RobolectricTestRunner.class)
public class ArmoryViewTest {

	/**
	 * Clicks the view with the given id and returns the intent it started, or null if it started
	 * nothing.
	 */
	private static Intent started(Activity from, int id) {
		from.findViewById(id).performClick();
		return shadowOf(from).getNextStartedActivity();
	}

	private static ArmoryView pageOne() {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		return Robolectric.buildActivity(ArmoryView.class, started(menu, R.id.armoryButton)).setup().get();
	}

	@Test
	public void slotOnEitherPageIsStoredWithEmptyMagazineAndClosesPage() {
		ArmoryView armory = pageOne();
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(armory);
		// Nine rounds are stored first so that the reset to 0 is visible, and the default of -1 in
		// the read below tells a stored 0 apart from a missing key.
		save.edit().putInt("bullets", 9).commit();
		armory.findViewById(R.id.slot12).performClick();
		assertEquals(12, save.getInt("slot", 0));
		assertEquals(0, save.getInt("bullets", -1));
		assertTrue(armory.isFinishing());

		ArmoryView_page2 page2 = Robolectric.buildActivity(ArmoryView_page2.class).setup().get();
		save.edit().putInt("bullets", 9).commit();
		page2.findViewById(R.id.slot13).performClick();
		assertEquals(13, save.getInt("slot", 0));
		assertEquals(0, save.getInt("bullets", -1));
		assertTrue(page2.isFinishing());
	}

	@Test
	public void nextAndBackSwapPages() {
		ArmoryView armory = pageOne();
		Intent next = started(armory, R.id.next);
		assertEquals(ArmoryView_page2.class.getName(), next.getComponent().getClassName());
		assertTrue(armory.isFinishing());
		ArmoryView_page2 page2 = Robolectric.buildActivity(ArmoryView_page2.class, next).setup().get();
		assertEquals(ArmoryView.class.getName(), started(page2, R.id.back).getComponent().getClassName());
		assertTrue(page2.isFinishing());
	}
}
