/*
 * Shows the tablet about screen: onCreate fills one text view with the installed package's version
 * name and another with the about_text string rendered from HTML with tappable links, and pressing
 * back opens the tablet main activity.
 */
package com.cyneria.digivipclub.tablet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.cyneria.digivipclub.R;
import com.cyneria.menu.TabletBaseActivity;

public class TabletAboutActivity extends TabletBaseActivity {

	private TextView tabletAboutVersion;
	private TextView tabletAboutText;

	private String versionName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablet_about);

		tabletAboutVersion = (TextView) findViewById(R.id.tabletAboutVersion);

		tabletAboutText = (TextView) findViewById(R.id.tabletAboutText);

		// If the lookup fails, versionName stays null and that null is what the version view
		// receives.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tabletAboutVersion.setText(versionName);
		
		Spanned html = Html.fromHtml(getString(R.string.about_text));

		// Without this movement method the links in the rendered HTML would display but not
		// respond to taps.
		tabletAboutText.setMovementMethod(LinkMovementMethod.getInstance());
		tabletAboutText.setText(html);
	}
	
	@Override
	public void onBackPressed(){
		
		// The superclass handling runs first, then the tablet main screen is started explicitly
		// rather than relying on whatever lies beneath in the back stack.
		super.onBackPressed();
		
		Intent mainIntent = new Intent(this, TabletDigiMainActivity.class);
		startActivity(mainIntent);
	}

}
