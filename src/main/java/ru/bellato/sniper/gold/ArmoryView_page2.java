/*
 * Shows the second armory page, which holds slots 6 to 10, 13 and 14, and saves a choice the same
 * way as the first page. The slot number goes under "slot" in default shared preferences,
 * "bullets" is set to 0 and the screen closes. The back button starts the first page and closes
 * this one, so moving between pages never builds a stack of armory screens.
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

public class ArmoryView_page2 extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View view) {

		SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = save.edit();

		// Case order does not matter here, since each button id maps to exactly one slot number;
		// for example slot13 stores 13. Writing bullets as 0 alongside the slot keeps both values
		// in one commit.
		switch (view.getId()) {
		case R.id.slot6:
			editor.putInt("slot", 6);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot7:
			editor.putInt("slot", 7);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot8:
			editor.putInt("slot", 8);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot9:
			editor.putInt("slot", 9);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot13:
			editor.putInt("slot", 13);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot14:
			editor.putInt("slot", 14);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.slot10:
			editor.putInt("slot", 10);
			editor.putInt("bullets", 0);
			editor.commit();
		break;
		case R.id.back:
			Intent armory = new Intent(this, ArmoryView.class);
			this.startActivity(armory);
		break;
		}
		// Every click reaches this line, so a slot choice returns straight to the screen below in
		// the back stack.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.armory_page2);
		// The custom font is loaded from assets and applied only to the back button, so the slot
		// buttons keep their layout styling.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/courbd.ttf");
		Button slot6 = (Button) findViewById(R.id.slot6);
		slot6.setOnClickListener(this);
		Button slot7 = (Button) findViewById(R.id.slot7);
		slot7.setOnClickListener(this);
		Button slot8 = (Button) findViewById(R.id.slot8);
		slot8.setOnClickListener(this);
		Button slot9 = (Button) findViewById(R.id.slot9);
		slot9.setOnClickListener(this);
		Button slot10 = (Button) findViewById(R.id.slot10);
		slot10.setOnClickListener(this);
		Button slot13 = (Button) findViewById(R.id.slot13);
		slot13.setOnClickListener(this);
		Button slot14 = (Button) findViewById(R.id.slot14);
		slot14.setOnClickListener(this);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		back.setTypeface(tf);
	}
}
