/*
 * Exercises the scope screen under Robolectric, opened the way the app opens it: the menu's Start
 * button, then the preview surface callbacks. A camera shadow and a content provider take the
 * place of the phone's camera and media store. Each test writes the slot, magazine, save mode and
 * other options to the default preferences before calling open(). Fire and reload lock both
 * buttons while a clip plays, and waitForUnlock polls the main looper in real time until the
 * buttons come back. After each test, deleteShots removes the numbered shots up to the stored
 * counter and clears the camera mode.
 */
package ru.bellato.sniper.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The scope screen: camera preview, reticle, weapon, magazine, fire and reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainViewTest.PhoneCamera.class)
public class MainViewTest {

	/**
	 * Stands in for the phone's camera: Robolectric's own, remembering the camera last opened, and
	 * taking a picture as a real JPEG frame of one grey. A test may set it "none", a phone with no
	 * back camera, or "busy", held by another app.
	 */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		/**
		 * Camera from the latest open(), or null when unavailable is "none". Tests read its
		 * parameters and preview state through it.
		 */
		static Camera last;
		/**
		 * Static so that a test can set it before the scope opens. Only "none" and "busy" change
		 * open(), and deleteShots and OptionsViewTest.cameraBack reset it to null.
		 */
		static String unavailable;
		/**
		 * The Camera being shadowed; it is passed to the JPEG callback as its camera argument.
		 */
		@RealObject Camera real;

		@Implementation
		protected static Camera open() {
			// Throwing here mimics a camera held by another app, and in that case last keeps its
			// previous value.
			if ("busy".equals(unavailable)) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			last = "none".equals(unavailable) ? null : ShadowCamera.open();
			return last;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The preview stops as it would on a real capture, so a later isPreviewing check shows
			// whether the scope restarted it.
			stopPreview();
			// The frame is filled with dark grey, and the watermark test compares against this
			// grey where nothing should be drawn.
			Bitmap frame = Bitmap.createBitmap(1200, 720, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.DKGRAY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Only the jpeg callback is called, so the shutter and raw callbacks are never touched
			// and may be null.
			jpeg.onPictureTaken(out.toByteArray(), real);
		}
	}

	/** Stands in for the phone's media store: a scanned file gets a content uri. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Paths in the order they were scanned. The list size after each add becomes the id at the
		 * end of the uri, so the first scan yields media/1.
		 */
		final List<String> scanned = new ArrayList<String>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			scanned.add(path);
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
			return result;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded; the remaining operations are inert.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Default preferences of the application, the same store the screens read and write, so every
	 * activity opened afterwards sees these edits.
	 */
	final SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	ActivityController<MainView> controller;
	MainView scope;
	/**
	 * Wall-clock time of the latest click. waitForUnlock uses it both for the returned elapsed
	 * time and for its 20 s timeout.
	 */
	long clicked;

	/** Opens the scope from the menu's Start button, then lets the preview surface come up. */
	void open() {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		menu.findViewById(R.id.startButton).performClick();
		// The scope is built from the intent the menu actually started, so it starts the way the
		// app starts it.
		controller = Robolectric.buildActivity(MainView.class, shadowOf(menu).getNextStartedActivity()).setup();
		scope = controller.get();
		// The surface callbacks are fired by hand, because the scope's camera preview depends on
		// them and nothing else triggers them here.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scope.findViewById(R.id.CameraPreview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Reports a 640x480 surface after creation, keeping Android's created-then-changed order.
		holder.emitSurfaceChanged(0, 640, 480);
	}

	int background(int id) {
		// Returns the resource id the view's background drawable was loaded from, which identifies
		// the frame on screen.
		return shadowOf(scope.findViewById(id).getBackground()).getCreatedFromResId();
	}

	SoundPool pool() {
		// Reads the private sound field, which is null once pause has released the pool.
		return ReflectionHelpers.getField(scope, "sound");
	}

	long vibrated() {
		return shadowOf((Vibrator) scope.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** Waits for the clip's task to unlock the buttons; returns how long since the last click. */
	long waitForUnlock() throws InterruptedException {
		View fire = scope.findViewById(R.id.fire);
		// Both buttons must already be locked right after the click, otherwise the elapsed time
		// would measure nothing.
		assertFalse(fire.isEnabled());
		assertFalse(scope.findViewById(R.id.reload).isEnabled());
		while (!fire.isEnabled()) {
			if (System.currentTimeMillis() - clicked > 20000) {
				fail("buttons stay locked");
			}
			Thread.sleep(10);
			// Sleeping lets real time pass for the clip's task, and idling runs whatever that task
			// posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(scope.findViewById(R.id.reload).isEnabled());
		return System.currentTimeMillis() - clicked;
	}

	void click(int id) {
		clicked = System.currentTimeMillis();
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

		// The second open reads the new values. Backlight selects the backlit grid, 640x480
		// becomes the picture size, and four stored rounds give frame type4_4 with the reload
		// button off reload_now.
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
		// Slot 3 with one round left: the first shot empties the magazine, and the second click
		// finds it empty.
		save.edit().putInt("slot", 3).putInt("bullets", 1).commit();
		open();
		click(R.id.fire);
		assertTrue(shadowOf(pool()).wasResourcePlayed(R.raw.slot3_fire));
		assertEquals(150L, vibrated());
		assertEquals(R.drawable.type2_0, background(R.id.bullets));
		assertEquals(R.drawable.reload_now, background(R.id.reload));
		// The lock lasts at least 263 ms for slot 3's fire clip, and at least 261 ms for the empty
		// click below.
		assertTrue(waitForUnlock() >= 263);

		click(R.id.fire);
		assertTrue(shadowOf(pool()).wasResourcePlayed(R.raw.slot1_empty));
		assertTrue(waitForUnlock() >= 261);
		assertEquals(R.drawable.type2_0, background(R.id.bullets));
	}

	@Test
	public void reloadAnimatesThenFillsMagazineAndUnlocks() throws InterruptedException {
		// Slot 14 with no stored rounds; reload must animate for at least 1600 ms and then fill
		// the magazine to 15.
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
		// Pause must write the 9 rounds left after one shot and release the pool; resume rebuilds
		// the pool and redraws frame type1_9.
		controller.pause();
		assertEquals(9, save.getInt("bullets", 0));
		assertNull(pool());
		controller.resume();
		assertNotNull(pool());
		assertEquals(R.drawable.type1_9, background(R.id.bullets));

		Camera camera = PhoneCamera.last;
		controller.pause().stop().destroy();
		// The surface callback is called by hand because nothing fires it here, and the camera is
		// checked for release after it.
		scope.surfaceDestroyed(null);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void scopeWithNoCameraOrABusyOneStillFiresAndCloses() {
		for (String unavailable : new String[] { "none", "busy" }) {
			PhoneCamera.unavailable = unavailable;
			// Save mode auto would take a picture. With no camera, or with one that throws on
			// open, firing must still spend a round and show no saving dialog.
			save.edit().putInt("slot", 1).putInt("bullets", 10).putString("save", "auto").commit();
			open();
			click(R.id.fire);
			assertEquals(R.drawable.type1_9, background(R.id.bullets));
			assertNull(ShadowDialog.getLatestDialog());
			controller.pause().stop().destroy();
			scope.surfaceDestroyed(null);
		}
	}

	@Test
	public void autoFocusResultReachesHandlerAfterDelay() {
		open();
		final Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// The message is copied because the looper recycles it once handleMessage returns.
				got[0] = Message.obtain(message);
			}
		};
		// Requests focus with message code 42. The focus callback fires at once, but the message
		// must arrive only after 1500 ms of looper time, not at 1499.
		scope.requestAutoFocus(handler, 42);
		shadowOf(PhoneCamera.last).invokeAutoFocusCallback(true, PhoneCamera.last);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
		assertNull(got[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// The message's what carries the requested code, and its obj carries the focus result.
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
		// Each slot starts empty and is reloaded, so both the full frame and the frame after one
		// shot are checked. For example, slot 7 reloads to type6_30, and one shot shows type6_27
		// with 300 ms of vibration.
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
		// Looks up drawable type<family>_<rounds> by name. getIdentifier returns 0 when no such
		// drawable exists, which fails the comparison.
		return scope.getResources().getIdentifier("type" + family + "_" + rounds, "drawable", scope.getPackageName());
	}

	static String shot(int number) {
		// Zero-padded to four digits, so 42 gives /sdcard/SniperShot/shot0042.jpg.
		return String.format("/sdcard/SniperShot/shot%04d.jpg", number);
	}

	@After
	public void deleteShots() {
		// Removes every numbered shot up to the stored counter, then the folder; File.delete
		// removes a directory only when it is empty.
		for (int number = 1; number <= save.getInt("fileNumber", 0); number++) {
			new File(shot(number)).delete();
		}
		new File("/sdcard/SniperShot").delete();
		// The camera mode is static and would otherwise carry over into the next test.
		PhoneCamera.unavailable = null;
	}

	@Test
	public void fireWithSaveModeWritesNumberedShotScansItAndOpensViewer() throws InterruptedException {
		// The counter starts at 41, so this shot must be numbered 42.
		save.edit().putInt("slot", 3).putInt("bullets", 10).putString("save", "headshot").putInt("fileNumber", 41).commit();
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		open();
		click(R.id.fire);
		// The latest dialog is the saving progress. It is already closed when checked, which shows
		// the save finished within the click.
		ProgressDialog saving = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(scope.getString(R.string.savingText), shadowOf(saving).getMessage().toString());
		assertFalse(saving.isShowing());
		assertEquals(42, save.getInt("fileNumber", 0));
		assertTrue(new File(shot(42)).isFile());
		assertEquals(scope.getString(R.string.saveTo) + " " + shot(42), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(PhoneCamera.last).isPreviewing());
		// The viewer opens only after the scan answers from another thread, so the test polls for
		// it.
		Intent viewer = waitForViewer();
		assertEquals(Arrays.asList(shot(42)), media.scanned);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The first scan gets id 1 from the provider's counter.
		assertEquals(Uri.parse("content://media/external/images/media/1"), viewer.getData());
	}

	@Test
	public void fireWithSaveOffAndNoEggTakesNoPicture() {
		// Slot 10 shows the egg only on the shot that empties the magazine.
		save.edit().putInt("slot", 10).putInt("bullets", 2).commit();
		open();
		click(R.id.fire);
		assertNull(ShadowDialog.getLatestDialog());
		// An unchanged counter and no dialog show that no picture was taken, and the preview keeps
		// running.
		assertEquals(0, save.getInt("fileNumber", 0));
		assertTrue(shadowOf(PhoneCamera.last).isPreviewing());
	}

	@Test
	public void watermarkFollowsSaveModeSlotReticleAndEggs() throws InterruptedException {
		int grey = Color.DKGRAY;
		int centre = 0;
		int bottomRight = 1;
		int bottomCentre = 2;
		// Sample points in the 200x120 photo: the centre, near the bottom right, and the bottom
		// middle.
		int[][] places = { { 100, 60 }, { 190, 115 }, { 100, 115 } };
		// save mode, slot, backlight, vibration, rounds before the shot, where to look, colour there
		Object[][] cases = { { "auto", 3, false, true, 10, centre, 0x2196F3 }, { "headshot", 3, false, true, 10, centre, 0xF44336 },
				{ "blood", 3, false, true, 10, centre, 0x8B0000 }, { "bullet1", 3, false, true, 10, centre, 0x9E9E9E },
				{ "bullet2", 3, false, true, 10, centre, 0xFFEB3B }, { "bullet3", 3, false, true, 10, centre, 0x8BC34A },
				{ "bazooka", 3, false, true, 10, centre, 0xFF5722 },
				{ "reticle", 1, false, true, 10, centre, 0x2E7D32 }, { "reticle", 1, true, true, 10, centre, 0xFF1744 },
				{ "reticle", 2, false, true, 10, centre, 0x1565C0 }, { "reticle", 3, false, true, 10, centre, 0x6A1B9A },
				{ "reticle", 4, false, true, 5, centre, 0x8D6E63 }, { "reticle", 5, true, true, 10, centre, 0xFF1744 },
				{ "reticle", 6, false, true, 5, centre, 0xC62828 }, { "reticle", 7, true, true, 12, centre, 0xEF6C00 },
				{ "reticle", 8, false, true, 1, centre, 0x558B2F }, { "reticle", 9, false, true, 30, centre, 0x37474F },
				{ "reticle", 10, false, true, 7, centre, 0xAD1457 }, { "reticle", 11, false, true, 30, centre, 0xFFC107 },
				{ "reticle", 12, false, true, 17, centre, 0x00BFA5 }, { "reticle", 13, false, true, 30, centre, 0x283593 },
				{ "reticle", 14, false, true, 15, centre, 0x9E9D24 },
				// The eggs outrank the save mode.
				{ "bullet3", 5, true, false, 1, bottomRight, 0xE91E63 }, { "bullet3", 5, true, false, 1, centre, grey },
				{ "auto", 7, true, true, 30, bottomRight, 0x00BCD4 }, { "off", 10, false, true, 1, bottomCentre, 0xCDDC39 } };
		// Each case reopens the scope with its settings, fires once, and reads the newest shot
		// named by the stored counter.
		for (Object[] shot : cases) {
			save.edit().putString("save", (String) shot[0]).putInt("slot", (Integer) shot[1]).putBoolean("backlight", (Boolean) shot[2])
					.putBoolean("vibrationOn", (Boolean) shot[3]).putInt("bullets", (Integer) shot[4]).commit();
			open();
			click(R.id.fire);
			waitForUnlock();
			Bitmap photo = BitmapFactory.decodeFile(shot(save.getInt("fileNumber", 0)));
			assertEquals(200, photo.getWidth());
			assertEquals(120, photo.getHeight());
			int[] place = places[(Integer) shot[5]];
			int colour = photo.getPixel(place[0], place[1]);
			int expected = (Integer) shot[6];
			String what = Arrays.toString(shot) + " gave " + Integer.toHexString(colour);
			// Each channel may differ from the expected colour by less than 40, which allows for
			// JPEG loss and scaling.
			assertTrue(what, Math.abs(Color.red(colour) - Color.red(expected)) < 40
					&& Math.abs(Color.green(colour) - Color.green(expected)) < 40
					&& Math.abs(Color.blue(colour) - Color.blue(expected)) < 40);
		}
	}

	/** The scan answers on a background thread; returns the viewer it opened. */
	Intent waitForViewer() throws InterruptedException {
		long start = System.currentTimeMillis();
		Intent viewer;
		// Polls for up to 20 s, idling the looper so that work posted from the scan thread gets to
		// run.
		while ((viewer = shadowOf(scope).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() - start > 20000) {
				fail("no viewer opened");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return viewer;
	}
}
