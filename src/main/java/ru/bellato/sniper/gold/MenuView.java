/*
 * Runs the main menu, playing a frame animation on the title image and routing button taps to the
 * game, armory, story, settings and about screens. The game screen is started for a result, and
 * when any result comes back the start button is relabelled with the continue text. Exit resets
 * the "bullets" preference to 0 before closing. The animation is restarted on focus changes and
 * stopped on pause.
 */
package ru.bellato.sniper.gold;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class MenuView extends Activity implements View.OnClickListener {

	/**
	 * Stays null until the first focus change and is replaced on each later one, which is why
	 * onPause checks it for null.
	 */
	private AnimationDrawable fireAnimation;

	private void startAnimation() {
		ImageView title = (ImageView) findViewById(R.id.title);
		// Setting the background resource builds a new AnimationDrawable on each call, so after
		// this line the field refers to the one now shown.
		title.setBackgroundResource(R.anim.fire_anim);
		fireAnimation = (AnimationDrawable) title.getBackground();
		fireAnimation.start();
	}

	@Override
	protected void onPause() {
		if (fireAnimation != null) {
			fireAnimation.stop();
		}
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf");
		Button startButton = (Button) findViewById(R.id.startButton);
		startButton.setOnClickListener(this);
		startButton.setTypeface(tf);
		Button armoryButton = (Button) findViewById(R.id.armoryButton);
		armoryButton.setOnClickListener(this);
		armoryButton.setTypeface(tf);
		Button settingsButton = (Button) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(this);
		settingsButton.setTypeface(tf);
		Button exitButton = (Button) findViewById(R.id.exitButton);
		exitButton.setOnClickListener(this);
		exitButton.setTypeface(tf);
		ImageView title = (ImageView) findViewById(R.id.title);
		title.setOnClickListener(this);
		Button storyButton = (Button) findViewById(R.id.storyButton);
		storyButton.setOnClickListener(this);
		storyButton.setTypeface(tf);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both gaining and losing focus. Starting here rather than in onCreate means the
		// title view is attached to a window when the animation starts.
		startAnimation();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {
		case R.id.title:
			intent = new Intent(this, AboutView.class);
			startActivity(intent);
		break;
		case R.id.startButton:
			Toast myToast = Toast.makeText(getApplicationContext(), R.string.loadingTitle, Toast.LENGTH_SHORT);
			myToast.show();
			intent = new Intent(this, MainView.class);
			// onActivityResult does not check the request code 0, so the returned result only
			// marks that a game was begun.
			startActivityForResult(intent, 0);
		break;
		case R.id.armoryButton:
			intent = new Intent(this, ArmoryView.class);
			startActivity(intent);
		break;
		case R.id.storyButton:
			intent = new Intent(this, StoryView.class);
			startActivity(intent);
		break;
		case R.id.settingsButton:
			intent = new Intent(this, OptionsView.class);
			startActivity(intent);
		break;
		case R.id.exitButton:
			SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = save.edit();
			// The reset is committed before finish, so it is stored even though the activity
			// closes right after.
			editor.putInt("bullets", 0);
			editor.commit();
			finish();
		break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result switches the label, whatever its code or data. A newly created
		// MenuView starts again with the layout's own text.
		Button startButton = (Button) findViewById(R.id.startButton);
		startButton.setText(R.string.continueTitle);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
