package com.cyneria.menu;

import android.os.Bundle;
import android.view.View;

import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.tablet.TabletAboutActivity;
import com.cyneria.digivipclub.tablet.TabletBrandPrivilegeActivity;
import com.cyneria.digivipclub.tablet.TabletContactActivity;
import com.cyneria.digivipclub.tablet.TabletDigiMainActivity;
import com.cyneria.digivipclub.tablet.TabletLifePrivilegeActivity;
import com.cyneria.digivipclub.tablet.TabletLoginActivity;
import com.cyneria.digivipclub.tablet.TabletPlacePrivilegeActivity;
import com.cyneria.digivipclub.tablet.TabletPreferenceActivity;
import com.cyneria.digivipclub.tablet.TabletShowCardActivity;

/**
 * Base of the tablet screens: the action bar's custom view (actionbar_tablet_navigation) is the
 * navigation bar, its buttons shown and wired here.
 */
public class TabletBaseActivity extends MemberActivity {

	// Navigation buttons and the screens they open, in the same order.
	private static final int[] NAV_BUTTONS = { R.id.navHomeButton, R.id.navPlacePrivilegeButton,
			R.id.navBrandPrivilegeButton, R.id.navLifePrivilegeButton, R.id.navShowCardButton,
			R.id.navPreferenceButton, R.id.navContactButton, R.id.navAboutButton };
	private static final Class<?>[] NAV_SCREENS = { TabletDigiMainActivity.class, TabletPlacePrivilegeActivity.class,
			TabletBrandPrivilegeActivity.class, TabletLifePrivilegeActivity.class, TabletShowCardActivity.class,
			TabletPreferenceActivity.class, TabletContactActivity.class, TabletAboutActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout's buttons are hidden, as the login screens show it too; here they are shown.
		View navigation = getLayoutInflater().inflate(R.layout.actionbar_tablet_navigation, null);
		for (int i = 0; i < NAV_BUTTONS.length; i++) {
			final Class<?> screen = NAV_SCREENS[i];
			View button = navigation.findViewById(NAV_BUTTONS[i]);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button of the screen already shown does nothing.
					if (screen != TabletBaseActivity.this.getClass()) {
						startActivity(screen);
					}
				}
			});
		}
		View logout = navigation.findViewById(R.id.navLogoutButton);
		logout.setVisibility(View.VISIBLE);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout(TabletLoginActivity.class);
			}
		});

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(navigation);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}
}
