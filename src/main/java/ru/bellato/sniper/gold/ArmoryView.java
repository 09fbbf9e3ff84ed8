/*
 * Shows the first armory page and stores the player's choice in default shared preferences.
 * Tapping one of seven slot buttons writes that slot number under "slot", sets "bullets" to 0 and
 * closes the screen. The next button opens the second page and also closes this one, so the two
 * pages replace each other rather than stacking. OptionsView later reads "slot" to pick its
 * background picture.
 */
package ru.bellato.sniper.gold;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class ArmoryView extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = save.edit();
		
		// Slot numbers on this page are 1 to 5, 11 and 12, and page two holds the others. commit
		// writes synchronously, so the choice is stored before finish hands control back to the
		// previous screen.
		switch (view.getId()) {
		case R.id.slot1:
			editor.putInt("slot", 1);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot2:
			editor.putInt("slot", 2);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot3:
			editor.putInt("slot", 3);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot4:
			editor.putInt("slot", 4);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot5:
			editor.putInt("slot", 5);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot11:
			editor.putInt("slot", 11);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot12:
			editor.putInt("slot", 12);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.next:
			Intent armory_page2 = new Intent(this, ArmoryView_page2.class);
			this.startActivity(armory_page2);
		break;
		}
		// Every click reaches this line, including next, so this page is closed after any tap.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window settings have to be made before setContentView, because the framework
		// rejects requestWindowFeature once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.armory);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf");

		Button slot1 = (Button) findViewById(R.id.slot1);
		slot1.setOnClickListener(this);
		Button slot2 = (Button) findViewById(R.id.slot2);
		slot2.setOnClickListener(this);
		Button slot3 = (Button) findViewById(R.id.slot3);
		slot3.setOnClickListener(this);
		Button slot4 = (Button) findViewById(R.id.slot4);
		slot4.setOnClickListener(this);
		Button slot5 = (Button) findViewById(R.id.slot5);
		slot5.setOnClickListener(this);
		Button slot11 = (Button) findViewById(R.id.slot11);
		slot11.setOnClickListener(this);
		Button slot12 = (Button) findViewById(R.id.slot12);
		slot12.setOnClickListener(this);
		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(this);
		next.setTypeface(tf);
	}
}
