/*
 * Shows the settings screen and edits four values in default shared preferences: vibration,
 * backlight, picture size and a "save" mode. onCreate builds the picture-size choices from the
 * camera, then refreshView reads each stored value and writes its label. Each button click cycles
 * one value, commits it and refreshes the labels again. The background image is picked from the
 * "slot" number that the armory screens store.
 */
package ru.bellato.sniper.gold;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OptionsView extends Activity implements View.OnClickListener {

	/**
	 * Shared by all instances of the screen. Its first entry is "default", followed by any camera
	 * sizes as widthxheight strings.
	 */
	static final ArrayList<String> sizesList = new ArrayList<String>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView. setBackground and refreshView
		// look up views, so they must run after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.options);

		Button buttonVibrate = (Button) findViewById(R.id.buttonVibrate);
		buttonVibrate.setOnClickListener(this);
		Button buttonBacklight = (Button) findViewById(R.id.buttonBacklight);
		buttonBacklight.setOnClickListener(this);
		Button buttonSize = (Button) findViewById(R.id.buttonPictureSize);
		buttonSize.setOnClickListener(this);
		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(this);

		setBackground();
		// The size list is filled before any click can happen, because the picture-size button
		// steps through it.
		fillSizesList();
		refreshView();

		super.onCreate(savedInstanceState);
	}

	private void setBackground() {
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
		// Slot defaults to 1 when no armory choice was stored.
		int slot = save.getInt("slot", 1);
		ImageView background = (ImageView) findViewById(R.id.opt_gun);

		// Updating the background.
		Resources res = getResources();
		String pack = this.getPackageName();
		// For slot 7 this looks up the drawable named opt_slot7. getIdentifier returns 0 when no
		// such drawable exists, and a zero id clears the background.
		int resId = res.getIdentifier("opt_slot" + String.valueOf(slot), "drawable", pack);
		background.setBackgroundResource(resId);
	}

	private void refreshView() {
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);

		// These defaults match the ones in onClick (vibration on, backlight off, size "default",
		// save "off"), so the labels agree with what a first click will toggle from.
		boolean vibration = save.getBoolean("vibrationOn", true);
		TextView vibrationTitle = (TextView) findViewById(R.id.vibration);
		if (vibration) {
			vibrationTitle.setText(R.string.optVibrationOn);
		} else {
			vibrationTitle.setText(R.string.optVibrationOff);
		}

		boolean backlight = save.getBoolean("backlight", false);
		TextView backlightTitle = (TextView) findViewById(R.id.backlight);
		if (backlight) {
			backlightTitle.setText(R.string.optBacklightOn);
		} else {
			backlightTitle.setText(R.string.optBacklightOff);
		}

		String size = save.getString("pictureSize", "default");
		TextView sizeTitle = (TextView) findViewById(R.id.pictureSize);
		sizeTitle.setText(getResources().getString(R.string.optPictureSize) + " " + size);

		String takePicture = save.getString("save", "off");
		TextView saveTitle = (TextView) findViewById(R.id.save);
		if (takePicture.equals("bullet1")) {
			saveTitle.setText(R.string.optSaveBullet1);
		} else if (takePicture.equals("bullet2")) {
			saveTitle.setText(R.string.optSaveBullet2);
		} else if (takePicture.equals("bullet3")) {
			saveTitle.setText(R.string.optSaveBullet3);
		} else if (takePicture.equals("reticle")) {
			saveTitle.setText(R.string.optSaveReticle);
		} else if (takePicture.equals("blood")) {
			saveTitle.setText(R.string.optSaveBlood);
		} else if (takePicture.equals("headshot")) {
			saveTitle.setText(R.string.optSaveHeadshot);
		} else if (takePicture.equals("auto")) {
			saveTitle.setText(R.string.optSaveAuto);
		} else if (takePicture.equals("bazooka")) {
			saveTitle.setText(R.string.optSaveBazooka);
		} else {
			// Any value not listed above, including the default "off", shows the off label.
			saveTitle.setText(R.string.optSaveOff);
		}
	}
	
	/**
	 * Opens the camera only long enough to read its parameters. It is released at the end so the
	 * game's own camera use can open it again. With no back camera, or one another app holds, the
	 * list holds only "default".
	 */
	private void fillSizesList() {
		Camera camera = null;
		List<Camera.Size> sizes = null;
		try {
			camera = Camera.open();
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				sizes = reflectGetSupportedPictureSizes(parameters);
			}
		} catch (RuntimeException unavailable) {
			// When the camera cannot be opened, the failure is logged and skipped; sizes stays
			// null, so only "default" is added.
			Log.d("DEBUG", String.valueOf(unavailable.getMessage()));
		}
		sizesList.add("default");

		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Each size becomes text such as 1280x960. This is the exact string stored in
				// "pictureSize" and matched later by indexOf.
				sizesList.add(String.valueOf(size.width) + "x" + String.valueOf(size.height));
			}
		}
		
		if (camera != null) {
			camera.release();
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<Camera.Size> reflectGetSupportedPictureSizes(Camera.Parameters parameters) {
		try {
			// The method is looked up by name at run time. Every reflective failure is logged and
			// ends in null, which fillSizesList treats as no sizes.
			Method method = parameters.getClass().getMethod("getSupportedPictureSizes");
			return (List<Camera.Size>) method.invoke(parameters);
		} catch (IllegalArgumentException e) {
			Log.d("DEBUG", e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d("DEBUG", e.getMessage());
		} catch (InvocationTargetException e) {
			Log.d("DEBUG", e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.d("DEBUG", e.getMessage());
		}
		return null;
	}

	@Override
	public void onClick(View view) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		switch (view.getId()) {
		case R.id.buttonVibrate:
			// Toggles vibration. Turning it on gives a 200 ms buzz as feedback, while turning it
			// off stays silent.
			boolean vibration = preferences.getBoolean("vibrationOn", true);
			if (vibration) {
				editor.putBoolean("vibrationOn", false);
			} else {
				editor.putBoolean("vibrationOn", true);
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(200L);
			}
			break;
		case R.id.buttonBacklight:
			boolean backlight = preferences.getBoolean("backlight", false);
			if (backlight) {
				editor.putBoolean("backlight", false);
			} else {
				editor.putBoolean("backlight", true);
			}
			break;
		case R.id.buttonPictureSize:
			String size = preferences.getString("pictureSize", "default");
			// Steps to the next size in the list and wraps from the last back to "default". With
			// [default, 640x480, 1280x960] the value goes default, 640x480, 1280x960, default. A
			// stored size missing from the list gives -1, so nothing is written and the value
			// stays as it is.
			int index = sizesList.indexOf(size);
			if (index != -1) {
				if (index == sizesList.size() - 1) {
					editor.putString("pictureSize", "default");
				} else {
					editor.putString("pictureSize", sizesList.get(index + 1));
				}
			}
			break;
		case R.id.buttonSave:
			// Cycles backwards through the modes: off or any unknown value becomes bazooka, then
			// auto, headshot, blood, reticle, bullet1, bullet2, bullet3 and back to off.
			String save = preferences.getString("save", "off");
			if (save.equals("bullet3")) {
				editor.putString("save", "off");
			} else if (save.equals("bullet2")) {
				editor.putString("save", "bullet3");
			} else if (save.equals("bullet1")) {
				editor.putString("save", "bullet2");
			} else if (save.equals("reticle")) {
				editor.putString("save", "bullet1");
			} else if (save.equals("blood")) {
				editor.putString("save", "reticle");
			} else if (save.equals("headshot")) {
				editor.putString("save", "blood");
			} else if (save.equals("auto")) {
				editor.putString("save", "headshot");
			} else if (save.equals("bazooka")) {
				editor.putString("save", "auto");
			} else {
				editor.putString("save", "bazooka");
			}
			break;
		}
		// Commits even when no case matched, then relabels from the stored values so the screen
		// shows what was saved.
		editor.commit();
		refreshView();
	}
}
