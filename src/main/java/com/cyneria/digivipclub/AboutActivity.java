/*
 * Shows the installed app's version name and an HTML about text with tappable links. Pressing back
 * finishes this screen and then starts DigiMainActivity.
 */
package com.cyneria.digivipclub;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;

public class AboutActivity extends BaseActivity {
    private TextView aboutVersion;
    private TextView aboutText;
    private String versionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        aboutVersion = (TextView) findViewById(R.id.aboutVersion);
        aboutText = (TextView) findViewById(R.id.aboutText);

        // If the package lookup fails, versionName stays null, and setText(null) leaves the
        // version view empty.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        aboutVersion.setText(versionName);

        Spanned spanned = Html.fromHtml(getString(R.string.about_text));
        // LinkMovementMethod makes the links from the HTML react to taps; without it they would
        // render but not open.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
        aboutText.setText(spanned);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity first, then the intent starts
        // DigiMainActivity.
        super.onBackPressed();
        Intent mainIntent = new Intent(AboutActivity.this, DigiMainActivity.class);
        startActivity(mainIntent);
    }

}
