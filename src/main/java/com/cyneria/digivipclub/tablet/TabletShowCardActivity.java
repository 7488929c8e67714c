/*
 * Member card screen: it fills two text views with the account number and user name stored under
 * "accountNo" and "userName".
 */
package com.cyneria.digivipclub.tablet;

import android.os.Bundle;
import android.widget.TextView;

import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.SharedPreferencesManager;
import com.cyneria.menu.TabletBaseActivity;

public class TabletShowCardActivity extends TabletBaseActivity {

	private TextView cardUserNo;
	private TextView cardUserName;

	private SharedPreferencesManager preferencesManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablet_showcard);

		cardUserNo = (TextView) findViewById(R.id.tabletCardUserNo);
		cardUserName = (TextView) findViewById(R.id.tabletCardUserName);

		preferencesManager = new SharedPreferencesManager(this);

		// Both values are read once on creation, so values saved later show only when the screen
		// is opened again.
		cardUserNo.setText(preferencesManager.getString("accountNo"));
		cardUserName.setText(preferencesManager.getString("userName"));

	}
}
