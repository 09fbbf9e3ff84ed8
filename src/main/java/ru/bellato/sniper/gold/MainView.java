/*
 * Runs a camera viewfinder dressed as a weapon scope. The camera preview fills a surface behind a
 * reticle and weapon image chosen by the "slot" preference, and the fire and reload buttons spend
 * and refill a bullet count. Each fire or reload plays its sound at once and starts a PlaySound
 * task that only waits a set time; both buttons stay disabled until its onPostExecute re-enables
 * them and, after a reload, refills the magazine. When the "save" preference or one settings
 * combination asks for it, a shot also takes a picture, which jpegCallback shrinks, watermarks,
 * writes under /sdcard/SniperShot and hands to the media scanner, whose completion opens a viewer.
 * State is shared through default SharedPreferences: onResume rebuilds sounds and views from it,
 * onPause writes back the bullet count, and the surface callbacks own the camera.
 */
package ru.bellato.sniper.gold;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The surface callbacks open, configure and release the camera, while the media scanner client
 * callbacks register the latest saved shot and open it once scanned.
 */
public class MainView extends Activity implements SurfaceHolder.Callback, MediaScannerConnection.MediaScannerConnectionClient {
	
	/**
	 * Created by the fire listener just before takePicture and dismissed in jpegCallback's finally
	 * block, so it stays up until the picture has been handled.
	 */
	private ProgressDialog saving = null;
	/**
	 * Set by requestAutoFocus and cleared after one delivery or when the surface goes away, so a
	 * focus result reaches the handler at most once per request.
	 */
	private Handler autoFocusHandler;
	private	int autoFocusMessage;
	/**
	 * At most one scanner connection is kept: addToMediaStore disconnects an older one before
	 * opening a new one, and onScanCompleted clears it after the latest file.
	 */
	private MediaScannerConnection conn;
	/**
	 * Absolute path of the most recently written shot, read when the scanner connects and compared
	 * in onScanCompleted to tell the latest scan from an older one.
	 */
	private String fileName;
	/**
	 * Sample IDs returned by SoundPool.load in setSound; PlaySound also compares them with the ID
	 * it was given to pick a timeout and to detect a finished reload.
	 */
	private int empty;
	private int fire;
	private int reload;
	/**
	 * Created in initialization, then released and nulled in onPause, which is why every play call
	 * first checks it for null.
	 */
	private SoundPool sound;
	/**
	 * Preference snapshots taken in initialization and used only by the easter-egg checks in the
	 * fire listener and drawWatermark, so preference changes reach them from the next resume.
	 */
	private int slotEgg;
	private String saveEgg;
	private boolean backlightEgg;
	private boolean vibrationEgg;
	/**
	 * Opened in surfaceCreated and released in surfaceDestroyed; it is null before the surface
	 * exists, after it is destroyed, or when no camera could be opened.
	 */
	private Camera camera;
	// Animation
	private AnimationDrawable reloadAnimation;
	// Bullets
	private int bullets;
	
	/**
	 * Sends the focus result as a Boolean message object under autoFocusMessage 1500 ms later,
	 * then drops the handler so a later focus event without a new request sends nothing.
	 */
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {	    
	    public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                Message message = autoFocusHandler.obtainMessage(autoFocusMessage, Boolean.valueOf(success));
	            // Deliver the result after a delay
	            autoFocusHandler.sendMessageDelayed(message, 1500L);
	            autoFocusHandler = null;
            }
        }
    };
    
    /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// Only views and listeners are set up here; the camera opens later in surfaceCreated, and
		// the sounds and bullet count load in onResume.
		super.onCreate(savedInstanceState);
		// Set full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen hides the status bar so the preview and scope overlay cover the whole screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set view
		setContentView(R.layout.main);
		// Set button fire
		Button fire = (Button) findViewById(R.id.fire);
		fire.setOnClickListener(new FireOnClickListener());
		// Set button reload
    	Button reload = (Button) findViewById(R.id.reload);
    	reload.setOnClickListener(new ReloadOnClickListener());
        // Set preview
    	SurfaceView surface = (SurfaceView) findViewById( R.id.CameraPreview);
        SurfaceHolder holder = surface.getHolder();
        holder.addCallback(this);
        // Camera preview needs push-buffer surfaces on older Android versions; newer ones set this
        // type automatically.
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	// The volume keys then adjust the music stream, the same stream the SoundPool plays on.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Does nothing while camera is null; otherwise the handler and message code are held until
	 * autoFocusCallback fires.
	 */
	public void requestAutoFocus(Handler handler, int message) {
        if (camera != null) {
            this.autoFocusHandler = handler;
            this.autoFocusMessage = message;
            camera.autoFocus(autoFocusCallback);
        }
    }
	
    /**
     * Releasing the SoundPool here pairs with its recreation in onResume, and commit writes the
     * bullet count synchronously before the activity leaves the foreground.
     */
    protected void onPause() {
		// Clear resources sound pool
    	sound.release();
    	sound = null;
    	// Save bullets info
    	SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = save.edit();
		editor.putInt("bullets", bullets);
		editor.commit();
		super.onPause();
	}
    
    /**
     * Every resume rebuilds the sound pool, weapon images and bullet view from preferences, so
     * preference changes made while paused show on return.
     */
    protected void onResume() {    	
    	initialization();
		super.onResume();
	}
    
    /**
     * Maps the slot to a drawable family and picks the image for the current count. For example,
     * slot 7 with 27 bullets gives "type6_27"; slot 1, slot 4 and any unlisted slot fall back to
     * type 1.
     */
    private void updateBulletsView() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int slot = settings.getInt("slot", 1);
		String type = "1";
		if (slot == 3) {
			type = "2";
		} else if (slot == 5) {
			type = "3";
		} else if (slot == 2) {
			type = "4";
		} else if (slot == 6) {
			type = "5";
		} else if (slot == 7) {
			type = "6";
		} else if (slot == 8) {
			type = "7";
		} else if (slot == 9) {
			type = "8";
		} else if (slot == 10) {
			type = "9";
		} else if (slot == 11) {
			type = "10";
		} else if (slot == 12) {
			type = "11";
		} else if (slot == 13) {
			type = "12";
		} else if (slot == 14) {
			type = "13";
		}
		ImageView bullets = (ImageView) findViewById(R.id.bullets);
		// getIdentifier returns 0 when no drawable has the built name, and a background resource
		// of 0 clears the view's background.
		String name = "type" + type + "_" + String.valueOf(this.bullets);
		int resId = getResources().getIdentifier(name, "drawable", getPackageName());
		bullets.setBackgroundResource(resId);
    }
    
    /**
     * Magazine capacity for the current slot, used when a reload completes; slots 1, 2, 3, 5 and
     * any unlisted slot hold 10.
     */
    private int getTotalBullets() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int totalBullets = 10;
		int slot = settings.getInt("slot", 1);
		// Get total bullets
		if (slot == 4 || slot == 6) {
			totalBullets = 5;
		} else if (slot == 7 || slot == 9 || slot == 11 || slot == 13) {
			// These are the four slots the fire listener drains by 3 per shot, and 30 is a
			// multiple of 3, so the count lands exactly on 0.
			totalBullets = 30;
		} else if (slot == 8) {
			totalBullets = 1;
		} else if (slot == 10) {
			totalBullets = 7;
		} else if (slot == 12) {
			totalBullets = 17;
		} else if (slot == 14) {
			totalBullets = 15;
		}
		return totalBullets;
    }
    
    /**
     * Loads the dry-fire, fire and reload samples for a slot by resource name; slot 5 loads
     * "slot5_fire" and "slot5_reload". It needs sound to be a live SoundPool and runs only from
     * initialization, through updateWeapon.
     */
    private void setSound(int slot) {
    	Resources res = this.getResources();
    	String pack = this.getPackageName();
    	Context context = this.getApplicationContext();
    	// Sound
    	if (slot == 11) {
    		// Slot 11 reuses slot 7's fire and reload files.
    		slot = 7;
    	}
    	// The dry-fire sound is the same for every weapon.
    	empty = sound.load(context, R.raw.slot1_empty, 1);
    	int fireId = res.getIdentifier("slot" + String.valueOf(slot) + "_fire", "raw", pack);
    	fire = sound.load(context, fireId, 1);
		int reloadId = res.getIdentifier("slot" + String.valueOf(slot) + "_reload", "raw", pack);
		reload = sound.load(context, reloadId, 1);
    }
    
    /**
     * Sets the scope overlay (grid) and weapon icon for a slot and loads its sounds. Backlight
     * picks the lit reticle only for slots 1 to 6, 8, 10 and 13; the rest have a single image, and
     * an unknown slot leaves both views as they were.
     */
    private void updateWeapon(int slot, boolean backlight) {
    	ImageView grid = (ImageView) findViewById(R.id.grid);
    	ImageView weapon = (ImageView) findViewById(R.id.weapon);
    	// Set weapon sound
    	setSound(slot);
    	// Set weapon and scope
		switch (slot) {
			// PSO-1
			case 1:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.pso);
				else
					grid.setBackgroundResource(R.drawable.pso_backlight);
				weapon.setBackgroundResource(R.drawable.svd);
				break;
			// PSO-1-1
			case 3:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.pso_1_1);
				else
					grid.setBackgroundResource(R.drawable.pso_1_1_backlight);
				weapon.setBackgroundResource(R.drawable.vss);
				break;
			// PU
			case 4:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.pu);
				else
					grid.setBackgroundResource(R.drawable.pu_backlight);
				weapon.setBackgroundResource(R.drawable.mosin);
				break;
			// M82
			case 5:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.m82_opt);
				else
					grid.setBackgroundResource(R.drawable.m82_opt_backlight);
				weapon.setBackgroundResource(R.drawable.m82);
				break;
			// WA2000
			case 6:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.wa2000_opt);
				else
					grid.setBackgroundResource(R.drawable.wa2000_opt_backlight);
				weapon.setBackgroundResource(R.drawable.wa2000);
				break;
			// Type88
			case 2:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.type88_opt);
				else
					grid.setBackgroundResource(R.drawable.type88_opt_backlight);
				weapon.setBackgroundResource(R.drawable.type88);
				break;
			//M200
			case 10:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.m200_opt);
				else
					grid.setBackgroundResource(R.drawable.m200_opt_backlight);
				weapon.setBackgroundResource(R.drawable.m200);
				break;
			//SA80
			case 13:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.sa80_opt);
				else
					grid.setBackgroundResource(R.drawable.sa80_opt_backlight);
				weapon.setBackgroundResource(R.drawable.sa80_icon);
				break;
			// RPG
			case 8:
				if (!backlight)
					grid.setBackgroundResource(R.drawable.rpg_opt);
				else
					grid.setBackgroundResource(R.drawable.rpg_opt_backlight);
				weapon.setBackgroundResource(R.drawable.rpg);
				break;
			// AK-47
			case 7:
				grid.setBackgroundResource(R.drawable.ak47);
				weapon.setBackgroundResource(R.drawable.ak47_icon);
				break;
			// M16A4
			case 9:
				grid.setBackgroundResource(R.drawable.coll);
				weapon.setBackgroundResource(R.drawable.m16);				
				break;
			// AK47 Gold Edition
			case 11:
				grid.setBackgroundResource(R.drawable.ak47_gold);
				weapon.setBackgroundResource(R.drawable.ak47_gold_icon);
				break;
			// Crossbow
			case 12:
				grid.setBackgroundResource(R.drawable.rouger);
				weapon.setBackgroundResource(R.drawable.rouger_icon);
				break;
			// Glock17
			case 14:
				grid.setBackgroundResource(R.drawable.glock);
				weapon.setBackgroundResource(R.drawable.glock_icon);
				break;
			default:
				break;
        }
    }
    
    /**
     * Order matters: the SoundPool must exist before updateWeapon loads samples into it. With no
     * stored count a first run starts at 0 bullets, so the reload button is shown as needing a
     * reload.
     */
    private void initialization() {
    	// Initialization data
        SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
        // Initialization sound pool
		sound = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// Set bullets info
		bullets = save.getInt("bullets", 0);
		// Set weapon and scope
		int slot = save.getInt("slot", 1);
		boolean backlight = save.getBoolean("backlight", false);
		updateWeapon(slot, backlight);
		// Set bullets info
		updateBulletsView();
		// Set reload button
		if (bullets == 0) {
			Button reload = (Button) findViewById(R.id.reload);
			reload.setBackgroundResource(R.drawable.reload_now);
		}
		// Initialization Easter eggs
		vibrationEgg = save.getBoolean("vibrationOn", true);
		// These snapshots serve the easter-egg checks until the next resume; vibration defaults to
		// on and saving to off, matching the defaults read in the fire listener.
		backlightEgg = save.getBoolean("backlight", false);
		saveEgg = save.getString("save", "off");
		slotEgg = save.getInt("slot", 1);
    }
    
    /**
     * Both buttons are disabled while a fire or reload sound runs and are re-enabled by
     * PlaySound.onPostExecute, so presses cannot overlap.
     */
    private void setEnabledButton(boolean enabled) {
    	Button fire = (Button) findViewById(R.id.fire);
		fire.setEnabled(enabled);
		Button reload = (Button) findViewById(R.id.reload);
		reload.setEnabled(enabled);
    }
    
    /**
     * A press with rounds left spends them, may take a picture, vibrates and plays the fire sound;
     * with none left it only plays the dry-fire sound. Either way the buttons stay disabled until
     * PlaySound finishes.
     */
    public class FireOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
	   		setEnabledButton(false);
			// Bullets left
			if (bullets != 0) {
				// Minus bullets
				if (slotEgg == 7 || slotEgg == 9 || slotEgg == 11 || slotEgg == 13) {
					// Slots 7, 9, 11 and 13 fire a 3-round burst: 30 becomes 27, and ten presses
					// empty the magazine.
					bullets = bullets - 3;
				} else {
					bullets = bullets - 1;
				}
				Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				// Unlike saveEgg, this is read fresh on each shot, so the picture decision follows
				// the current preference.
				String save = settings.getString("save", "off");
				// Easter eggs
				boolean watermark = false;
				// Uses the count after this shot, so the egg triggers when slot 10 is emptied with
				// vibration on, backlight off and saving off; it forces a photo even though saving
				// is off.
				if (bullets == 0 && slotEgg == 10 && vibrationEgg && !backlightEgg && saveEgg.equals("off")) {
					watermark = true;
				}
				// Take a picture
				if (!save.equals("off") && camera != null || watermark && camera != null) {
					// Reached when saving is on or the egg triggers, in both cases only with an
					// open camera, since && binds tighter than ||.
					Resources res = context.getResources();
					// Create dialog saving
					saving = ProgressDialog.show(MainView.this, "", res.getString(R.string.savingText), true, false);
					// The dialog covers the screen until jpegCallback dismisses it; takePicture
					// then calls the shutter, raw and JPEG callbacks in turn.
					camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				}
				// Play vibration
			    boolean vibratorEnabled = settings.getBoolean("vibrationOn", true);
				if (vibratorEnabled) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					// Slot 8 vibrates for 2 s, the burst slots for 300 ms and all others for 150
					// ms.
					if (slotEgg == 8) {
						vibrator.vibrate(2000L);
					} else if (slotEgg == 7 || slotEgg == 9 || slotEgg == 11 || slotEgg == 13) {
						vibrator.vibrate(300L);
					} else {
						vibrator.vibrate(150L);
					}
				}
				// Play sound
				if (sound != null) {
					sound.play(fire, 1, 1, 1, 0, 1f);
				}
				// The sound is played right here; the task only waits its set time before
				// re-enabling the buttons.
				new PlaySound().execute(fire);
				// Update user view
				if (bullets == 0) {
					// Reaching zero marks the reload button as needed; it is reset only when a
					// reload completes.
					Button reload = (Button) findViewById(R.id.reload);
					reload.setBackgroundResource(R.drawable.reload_now);
				}
				updateBulletsView();
			// No bullets
			} else {
				// Play sound
				if (sound != null) {
					sound.play(empty, 1, 1, 1, 0, 1f);
				}
				// The dry-fire path still starts PlaySound so the buttons disabled above come back
				// after the 261 ms default wait.
				new PlaySound().execute(empty);
			}
        }        
    }
    
    /**
     * A no-op callback passed to takePicture; only jpegCallback does work.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
    	public void onShutter() {
    	}
    };
    
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
    	public void onPictureTaken(byte[] data, Camera camera) {  	
        }
    };
    
    /**
     * Draws onto the shot, in priority order, one of three easter-egg images or else the image
     * chosen by the "save" preference. Egg images are drawn unscaled at the bottom right or bottom
     * centre, "bazooka" and "reticle" images are stretched over the whole shot, and the rest are
     * centred unscaled. "off", an unknown value, or "reticle" with an unlisted slot draws nothing.
     */
    private void drawWatermark(Canvas canvas, int width, int height, SharedPreferences settings, Resources res) {
    	String save = settings.getString("save", "off");
    	int resId = 0;
		boolean resize = true;
		// Easter eggs	
		boolean egg1 = false;
		boolean egg2 = false;
		boolean egg3 = false;
		// The egg checks use the bullet count as it stands when the JPEG arrives, which already
		// includes this shot's decrement.
		if (bullets == 0 && slotEgg == 5 && !vibrationEgg && backlightEgg && saveEgg.equals("bullet3")) {
			egg1 = true;
		}
		// Matches the first burst from a full 30-round slot 7 magazine, 30 minus 3.
		if (bullets == 27 && slotEgg == 7 && vibrationEgg && backlightEgg && saveEgg.equals("auto")) {
			egg2 = true;
		}
		// The same condition the fire listener uses to force a picture, so that forced shot gets
		// this image while those values are unchanged.
		if (bullets == 0 && slotEgg == 10 && vibrationEgg && !backlightEgg && saveEgg.equals("off")) {
			egg3 = true;
		}
		if (egg1) {
			Bitmap bmpWatermark = BitmapFactory.decodeResource(res, R.drawable.chak);
			canvas.drawBitmap(bmpWatermark, width - bmpWatermark.getWidth(), height - bmpWatermark.getHeight(), null);
		} else if (egg2) {
			Bitmap bmpWatermark = BitmapFactory.decodeResource(res, R.drawable.miss);
			canvas.drawBitmap(bmpWatermark, width - bmpWatermark.getWidth(), height - bmpWatermark.getHeight(), null);
		} else if (egg3) {
			Bitmap bmpWatermark = BitmapFactory.decodeResource(res, R.drawable.oh_no);
			// Centred horizontally: a 100-pixel-wide image on a 432-pixel shot starts at x = 216 -
			// 50 = 166, with its bottom on the shot's bottom edge.
			canvas.drawBitmap(bmpWatermark, width / 2 - bmpWatermark.getWidth() / 2, height - bmpWatermark.getHeight(), null);
		// Normal watermarks
		} else if (save.equals("auto")) {
			resId = R.drawable.auto;
			resize = false;
		} else if (save.equals("headshot")) {
			resId = R.drawable.headshot;
			resize = false;
		} else if (save.equals("blood")) {
			resId = R.drawable.blood;
			resize = false;
		} else if (save.equals("bullet1")) {
			resId = R.drawable.bullet1;
			resize = false;
		} else if (save.equals("bullet2")) {
			resId = R.drawable.bullet2;
			resize = false;
		} else if (save.equals("bullet3")) {
			resId = R.drawable.bullet3;
			resize = false;
		} else if (save.equals("bazooka")) {
			// Unlike the other "save" images, this one keeps resize true and is stretched over the
			// whole shot.
			resId = R.drawable.bazooka;
		} else if (save.equals("reticle")) {
			// Reticle mode reads slot and backlight afresh and reuses the scope images that
			// updateWeapon shows on screen.
			int slot = settings.getInt("slot", 1);
			boolean backlight = settings.getBoolean("backlight", false);
			switch (slot) {
            // PSO-1
			case 1:
				if (!backlight) {
					resId = R.drawable.pso;
				} else {
					resId = R.drawable.pso_backlight;
				}
				break;
            // PSO-1-1
			case 3:
				if (!backlight) {
					resId = R.drawable.pso_1_1;
				} else {
					resId = R.drawable.pso_1_1_backlight;
				}
				break;
            // PU
			case 4:
				if (!backlight) {
					resId = R.drawable.pu;
				} else {
					resId = R.drawable.pu_backlight;
				}
				break;
            // M82
			case 5:
				if (!backlight) {
					resId = R.drawable.m82_opt;
				} else {
					resId = R.drawable.m82_opt_backlight;
				}
				break;
            // WA2000
			case 6:
				if (!backlight) {
					resId = R.drawable.wa2000_opt;
				} else {
					resId = R.drawable.wa2000_opt_backlight;
				}
				break;
            // Type88
			case 2:
				if (!backlight) {
					resId = R.drawable.type88_opt;
				} else {
					resId = R.drawable.type88_opt_backlight;
				}
				break;
			// M200
			case 10:
				if (!backlight) {
					resId = R.drawable.m200_opt;
				} else {
					resId = R.drawable.m200_opt_backlight;
				}
				break;
			//SA80
			case 13:
				if (!backlight) {
					resId = R.drawable.sa80_opt;
				} else {
					resId = R.drawable.sa80_opt_backlight;
				}
				break;
			// RPG
			case 8:
				if (!backlight) {
					resId = R.drawable.rpg_opt;
				} else {
					resId = R.drawable.rpg_opt_backlight;
				}
				break;
            // AK-47
			case 7:
				resId = R.drawable.ak47;
	            break;
            // M16A4
			case 9:
				resId = R.drawable.coll;
	            break;
            // AK47 GOLD Edition
			case 11:
				resId = R.drawable.ak47_gold;
	            break;
            // Crossbow
			case 12:
				resId = R.drawable.rouger;
	            break;
            // Glock17
			case 14:
				resId = R.drawable.glock;
	            break;
            default:
            	break;
            }
		}
		// resId stays 0 when an egg image was drawn or nothing matched, so nothing more is drawn.
		if (resId != 0) {
			Bitmap bmpWatermark = BitmapFactory.decodeResource(res, resId);
			if (resize) {
				Bitmap newWatermark = Bitmap.createScaledBitmap(bmpWatermark, width, height, true);
				canvas.drawBitmap(newWatermark, 0, 0, null);
			} else {
				// Centred: on a 432x324 shot, a 100x50 image lands at (166, 137).
				canvas.drawBitmap(bmpWatermark, width / 2 - bmpWatermark.getWidth() / 2, height / 2 - bmpWatermark.getHeight() / 2, null);
			}
		}
    }
    
    /**
     * Any earlier connection is disconnected before a new one is opened; the scan itself starts in
     * onMediaScannerConnected.
     */
    private void addToMediaStore() {
		if (conn != null) {
			conn.disconnect();
		}
	    conn = new MediaScannerConnection(getApplicationContext(), this);
	    conn.connect();
	}
    
    public void onMediaScannerConnected() {
		// fileName is read at connect time, so it names the latest shot. A null MIME type leaves
		// the type to the file extension.
		conn.scanFile(fileName, null);
    }
	
	/**
	 * A non-null uri opens a viewer for the shot. The latest shot's scan closes and clears the
	 * connection, even if startActivity throws; an older scan's connection was already closed by
	 * addToMediaStore, and the new one is left to its own scan.
	 */
	public void onScanCompleted(String path, Uri uri) {
		try {
		    if (uri != null) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(uri);
		        startActivity(intent);
		    }
		} finally {
		    if (path.equals(fileName)) {
		        conn.disconnect();
		        conn = null;
		    }
		}
    }
    
    /**
     * Runs when the JPEG is ready: decodes it at reduced size, copies it into a mutable bitmap for
     * the watermark, writes it as the next numbered file, records the number and starts the media
     * scan.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
    	public void onPictureTaken(byte[] data, Camera pictureCamera) {  	
        	try {
        		Context context = getApplicationContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        		Resources res = context.getResources();
        		BitmapFactory.Options options = new BitmapFactory.Options();
        		// A sample size of 6 shrinks both sides several-fold, keeping the decode and the
        		// ARGB copy small in memory.
        		options.inSampleSize = 6;
        		Bitmap myImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        		// Decoded bitmaps are immutable by default, so the image is copied onto a new
        		// mutable bitmap that a Canvas can draw on.
        		Bitmap bmpResult = Bitmap.createBitmap(myImage.getWidth(), myImage.getHeight(), Bitmap.Config.ARGB_8888);
        		Canvas canvas = new Canvas(bmpResult);
        		canvas.drawBitmap(myImage, 0, 0, null);
        		drawWatermark(canvas, myImage.getWidth(), myImage.getHeight(), settings, res);
        		
        		File dir = new File("/sdcard/SniperShot");
        		// If the folder is missing and cannot be created, nothing is saved and the counter
        		// is unchanged, but the finally block still restarts the preview and dismisses the
        		// dialog.
        		if (dir.exists() || dir.mkdirs()) {
        			// The stored counter is incremented before use: a stored 7 gives shot0008.jpg,
        			// and %04d pads to four digits but widens past 9999.
        			int fileNumber = settings.getInt("fileNumber", 0);
        			fileNumber++;
        			fileName = "/sdcard/SniperShot/shot" + String.format("%04d", fileNumber) + ".jpg";
        			FileOutputStream fileOutputStream = new FileOutputStream(fileName);
        			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
        			try {
        				bmpResult.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        				bos.flush();
        			} finally {
        				bos.close();
        			}
        			// Save the file number for the next name
        			SharedPreferences.Editor editor = settings.edit();
        			// The counter is saved only after the write succeeds, so a failed write reuses
        			// the same name next time.
        			editor.putInt("fileNumber", fileNumber);
        			editor.commit();
        			// Add to MediaStore
        			addToMediaStore();
        			// Show image path saving
        			Toast.makeText(context, res.getString(R.string.saveTo) + " " + fileName, Toast.LENGTH_SHORT).show();
        		}
        	} catch (FileNotFoundException e) {
                // Write failures are only logged; the finally block below still runs.
                e.printStackTrace();
        	} catch (IOException e) {
                e.printStackTrace();
        	} finally {
        		// takePicture stops the preview, so it is restarted and the dialog dismissed
        		// whatever the outcome. A surface destroyed meanwhile has released the camera.
        		if (camera != null) {
        			camera.startPreview();
        		}
        		saving.dismiss();
			}
        }
    };
    
	/**
	 * Runs after the surface is created or resized: attaches the preview, applies the
	 * "pictureSize" preference and starts the preview. A value such as "1600x1200" splits at the
	 * first x into width 1600 and height 1200; "default" or a value with no x keeps the camera's
	 * own size, and non-numeric parts make parseInt throw.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera.Parameters parameters;
        if (camera == null) {
            // Nothing is configured when surfaceCreated could not open a camera.
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // A failed attach is only logged; the parameters and preview are still applied.
            Log.d("DEBUG", e.getMessage());
        }
        parameters = camera.getParameters();
        String pictureSize = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).getString("pictureSize",
                "default");
        if (!pictureSize.equals("default")) {
            int separator = pictureSize.indexOf("x");
            if (separator != -1) {
                int picWidth = Integer.parseInt(pictureSize.substring(0, separator));
                int picHeight = Integer.parseInt(pictureSize.substring(separator + 1));
                Log.d("DEBUG", "Set picture size. Width: " + picWidth + " Height: " + picHeight);
                parameters.setPictureSize(picWidth, picHeight);
            }
        }
        camera.setParameters(parameters);
        camera.startPreview();
    }
    
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
        // camera stays null until the surface exists, and with no back camera or one another app
        // holds. requestAutoFocus, the fire path and the other surface callbacks check for that.
        try {
            camera = Camera.open();
        } catch (RuntimeException unavailable) {
            Log.d("DEBUG", String.valueOf(unavailable.getMessage()));
        }
    }
    
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping the preview before release, then nulling camera and the focus handler, lets
        // jpegCallback, requestAutoFocus and the other callbacks see that no camera is open.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        camera = null;
        autoFocusHandler = null;
    }
    
    /**
     * Plays the reload sound and runs the button's frame animation; the magazine is refilled only
     * when PlaySound completes, not on the press.
     */
    public class ReloadOnClickListener implements View.OnClickListener {
    	public void onClick(View v) {
	    	setEnabledButton(false);
	    	// Play sound
			if (sound != null) {
	        	sound.play(reload, 1, 1, 1, 0, 1f);
			}
			new PlaySound().execute(reload);
			// Setting the animation resource as background is what makes getBackground return an
			// AnimationDrawable for the cast below; PlaySound later stops it and restores the
			// normal image.
			v.setBackgroundResource(R.anim.reload_anim);
			// Animation button reload
			reloadAnimation = (AnimationDrawable) v.getBackground();
			reloadAnimation.start();
		}
	}
    
	/**
	 * Sleeps on a background thread for the time getTimeout picks, then returns the same sound ID
	 * to onPostExecute on the UI thread.
	 */
	private class PlaySound extends AsyncTask<Integer, Void, Integer> {		
        protected Integer doInBackground(Integer... soundId) {
        	try {
				Thread.sleep(getTimeout(soundId[0]));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            return soundId[0];
        } 
        
        /**
         * Picks a wait in milliseconds from the current slot and whether the ID is the fire or the
         * reload sample; slot 8 waits 4363 ms after firing and 4127 ms after reloading. The
         * dry-fire sample or an unknown slot gets 261 ms. Comparing the Integer with the int
         * fields unboxes it, so values are compared, not references.
         */
        private long getTimeout(Integer soundId) {
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int slot = settings.getInt("slot", 1);
        	long timeout = 261L;
        	// Get slot num and timeout
            switch (slot) {
            case 1:
            	if (soundId == fire) {
            		timeout = 1149L;
            	} else if (soundId == reload) {
            		timeout = 2455L;
            	}
                break;
            case 2:
            	if (soundId == fire) {
            		timeout = 551L;
            	} else if (soundId == reload) {
            		timeout = 2255L;
            	}
                break;
            case 3:
            	if (soundId == fire) {
            		timeout = 263L;
            	} else if (soundId == reload) {
            		timeout = 2327L;
            	}
                break;
            case 4:
            	if (soundId == fire) {
            		timeout = 2063L;
            	} else if (soundId == reload) {
            		timeout = 2519L;
            	}
                break;
            case 5:
            	if (soundId == fire) {
            		timeout = 1487L;
            	} else if (soundId == reload) {
            		timeout = 2801L;
            	}
                break;
            case 6:
            	if (soundId == fire) {
            		timeout = 1367L;
            	} else if (soundId == reload) {
            		timeout = 2063L;
            	}
                break;
            case 7:
            	if (soundId == fire) {
            		timeout = 421L;
            	} else if (soundId == reload) {
            		timeout = 2055L;
            	}
                break;
            case 8:
            	if (soundId == fire) {
            		timeout = 4363L;
            	} else if (soundId == reload) {
            		timeout = 4127L;
            	}
                break;
            case 9:
            	if (soundId == fire) {
            		timeout = 523L;
            	} else if (soundId == reload) {
            		timeout = 2458L;
            	}
                break;
            case 10:
            	if (soundId == fire) {
            		timeout = 1678L;
            	} else if (soundId == reload) {
            		timeout = 2091L;
            	}
                break;
            case 11:
            	if (soundId == fire) {
            		timeout = 421L;
            	} else if (soundId == reload) {
            		timeout = 2055L;
            	}
                break;
            case 12:
            	if (soundId == fire) {
            		timeout = 362L;
            	} else if (soundId == reload) {
            		timeout = 1775L;
            	}
                break;
            case 13:
            	if (soundId == fire) {
            		timeout = 420L;
            	} else if (soundId == reload) {
            		timeout = 1967L;
            	}
                break;
            case 14:
            	if (soundId == fire) {
            		timeout = 404L;
            	} else if (soundId == reload) {
            		timeout = 1600L;
            	}
                break;
            default:
            	break;
            }
            return timeout;
        }
        
        protected void onPostExecute(Integer result) {
        	// Only a finished reload refills; fire and dry-fire tasks just re-enable the buttons.
        	// reloadAnimation was set by the reload listener before this task started.
        	if (result == reload) {
        		// Refill
            	bullets = getTotalBullets();        		
            	// Update user view
            	updateBulletsView();
            	// Animation
            	reloadAnimation.stop();
            	Button reload = (Button) findViewById(R.id.reload);
            	reload.setBackgroundResource(R.drawable.reload_default);
        	}
        	// Runs for every sound and ends the disabled period started in each click listener.
        	setEnabledButton(true);
            super.onPostExecute(result);
        }
    }
}
