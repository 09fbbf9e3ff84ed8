/*
 * Shows the story layout in a full-screen window with no title bar.
 */
package ru.bellato.sniper.gold;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Story screen: the sniper's story, opened by the menu's Story button.
 */
public class StoryView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As on the about screen, the title feature is requested before any content is set, which
		// is the order Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.story);
	}
}
