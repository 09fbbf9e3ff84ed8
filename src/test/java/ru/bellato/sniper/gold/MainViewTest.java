package ru.bellato.sniper.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The scope screen: camera preview, reticle, weapon, magazine, fire and reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainViewTest.PhoneCamera.class)
public class MainViewTest {

	/** Stands in for the phone's camera: Robolectric's own, remembering the camera last opened. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		static Camera last;

		@Implementation
		protected static Camera open() {
			last = ShadowCamera.open();
			return last;
		}
	}

	final SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	ActivityController<MainView> controller;
	MainView scope;

	/** Opens the scope as the menu's Start does, then lets the preview surface come up. */
	MainView open() {
		controller = Robolectric.buildActivity(MainView.class).setup();
		scope = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scope.findViewById(R.id.CameraPreview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 640, 480);
		return scope;
	}

	int background(int id) {
		return shadowOf(scope.findViewById(id).getBackground()).getCreatedFromResId();
	}

	SoundPool pool() {
		return ReflectionHelpers.getField(scope, "sound");
	}

	long vibrated() {
		return shadowOf((Vibrator) scope.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** Waits for the clip's task to unlock the buttons; returns how long they stayed locked. */
	long waitForUnlock() throws InterruptedException {
		long start = System.currentTimeMillis();
		View fire = scope.findViewById(R.id.fire);
		assertFalse(fire.isEnabled());
		assertFalse(scope.findViewById(R.id.reload).isEnabled());
		while (!fire.isEnabled()) {
			if (System.currentTimeMillis() - start > 20000) {
				fail("buttons stay locked");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(scope.findViewById(R.id.reload).isEnabled());
		return System.currentTimeMillis() - start;
	}

	void click(int id) {
		scope.findViewById(id).performClick();
	}

	@Test
	public void scopeOpensWithCameraPreviewAndStoredWeapon() {
		save.edit().putInt("slot", 2).commit();
		open();
		// "default" keeps the camera's own picture size.
		assertEquals(1280, shadowOf(PhoneCamera.last.getParameters()).getPictureWidth());
		assertTrue(shadowOf(PhoneCamera.last).isPreviewing());
		assertEquals(R.drawable.type88_opt, background(R.id.grid));
		assertEquals(R.drawable.type88, background(R.id.weapon));
		assertEquals(R.drawable.type4_0, background(R.id.bullets));
		assertEquals(R.drawable.reload_now, background(R.id.reload));

		save.edit().putBoolean("backlight", true).putString("pictureSize", "640x480").putInt("bullets", 4).commit();
		open();
		Camera.Parameters parameters = PhoneCamera.last.getParameters();
		assertEquals(640, shadowOf(parameters).getPictureWidth());
		assertEquals(480, shadowOf(parameters).getPictureHeight());
		assertEquals(R.drawable.type88_opt_backlight, background(R.id.grid));
		assertEquals(R.drawable.type4_4, background(R.id.bullets));
		assertTrue(background(R.id.reload) != R.drawable.reload_now);
	}

	@Test
	public void fireTakesRoundPlaysClipVibratesAndLocksUntilClipEnds() throws InterruptedException {
		save.edit().putInt("slot", 3).putInt("bullets", 1).commit();
		open();
		click(R.id.fire);
		assertTrue(shadowOf(pool()).wasResourcePlayed(R.raw.slot3_fire));
		assertEquals(150L, vibrated());
		assertEquals(R.drawable.type2_0, background(R.id.bullets));
		assertEquals(R.drawable.reload_now, background(R.id.reload));
		assertTrue(waitForUnlock() >= 263);

		click(R.id.fire);
		assertTrue(shadowOf(pool()).wasResourcePlayed(R.raw.slot1_empty));
		assertTrue(waitForUnlock() >= 261);
		assertEquals(R.drawable.type2_0, background(R.id.bullets));
	}

	@Test
	public void reloadAnimatesThenFillsMagazineAndUnlocks() throws InterruptedException {
		save.edit().putInt("slot", 14).commit();
		open();
		click(R.id.reload);
		assertTrue(shadowOf(pool()).wasResourcePlayed(R.raw.slot14_reload));
		assertTrue(((AnimationDrawable) scope.findViewById(R.id.reload).getBackground()).isRunning());
		assertTrue(waitForUnlock() >= 1600);
		assertEquals(R.drawable.type13_15, background(R.id.bullets));
		assertEquals(R.drawable.reload_default, background(R.id.reload));
	}

	@Test
	public void pauseStoresRoundsAndReleasesPoolResumeRestoresThem() {
		save.edit().putInt("slot", 1).putInt("bullets", 10).commit();
		open();
		click(R.id.fire);
		controller.pause();
		assertEquals(9, save.getInt("bullets", 0));
		assertNull(pool());
		controller.resume();
		assertNotNull(pool());
		assertEquals(R.drawable.type1_9, background(R.id.bullets));

		Camera camera = PhoneCamera.last;
		controller.pause().stop().destroy();
		scope.surfaceDestroyed(null);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void autoFocusResultReachesHandlerAfterDelay() {
		open();
		final Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				got[0] = Message.obtain(message);
			}
		};
		scope.requestAutoFocus(handler, 42);
		shadowOf(PhoneCamera.last).invokeAutoFocusCallback(true, PhoneCamera.last);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
		assertNull(got[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(42, got[0].what);
		assertEquals(Boolean.TRUE, got[0].obj);
	}

	@Test
	public void eachSlotHasItsBurstMagazineFrameFamilyAndVibration() throws InterruptedException {
		// slot, full magazine, rounds per shot, frame family, vibration in ms
		int[][] slots = { { 1, 10, 1, 1, 150 }, { 2, 10, 1, 4, 150 }, { 3, 10, 1, 2, 150 }, { 4, 5, 1, 1, 150 },
				{ 5, 10, 1, 3, 150 }, { 6, 5, 1, 5, 150 }, { 7, 30, 3, 6, 300 }, { 8, 1, 1, 7, 2000 },
				{ 9, 30, 3, 8, 300 }, { 10, 7, 1, 9, 150 }, { 11, 30, 3, 10, 300 }, { 12, 17, 1, 11, 150 },
				{ 13, 30, 3, 12, 300 }, { 14, 15, 1, 13, 150 } };
		for (int[] slot : slots) {
			save.edit().putInt("slot", slot[0]).putInt("bullets", 0).commit();
			open();
			click(R.id.reload);
			waitForUnlock();
			assertEquals("slot " + slot[0], frame(slot[3], slot[1]), background(R.id.bullets));
			click(R.id.fire);
			assertEquals("slot " + slot[0], frame(slot[3], slot[1] - slot[2]), background(R.id.bullets));
			assertEquals("slot " + slot[0], slot[4], vibrated());
		}
	}

	int frame(int family, int rounds) {
		return scope.getResources().getIdentifier("type" + family + "_" + rounds, "drawable", scope.getPackageName());
	}
}
