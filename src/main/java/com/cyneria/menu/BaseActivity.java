/*
 * Wraps each phone screen in a SlidingMenu. onCreate builds the menu and wires its buttons, and
 * the two setContentView overrides make the subclass view the menu's content and the SlidingMenu
 * the window's view. Subclasses must call super.onCreate before setContentView, since slidingMenu
 * is null until then. Each menu button opens its screen through
 * MemberActivity.startActivity(Class), and the logout button goes through MemberActivity.logout.
 */
package com.cyneria.menu;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.cyneria.digivipclub.AboutActivity;
import com.cyneria.digivipclub.BrandPrivilegeActivity;
import com.cyneria.digivipclub.ContactActivity;
import com.cyneria.digivipclub.CyneriaPrivilegeActivity;
import com.cyneria.digivipclub.DigiMainActivity;
import com.cyneria.digivipclub.LifePrivilegeActivity;
import com.cyneria.digivipclub.LoginActivity;
import com.cyneria.digivipclub.PlacePrivilegeActivity;
import com.cyneria.digivipclub.PreferenceActivity;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.ShowCardActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Base of the phone screens: the content sits in a SlidingMenu whose menu (menu_sliding) the
 * action bar's home button slides in and out.
 */
public class BaseActivity extends MemberActivity {

	// Menu buttons and the screens they open, in the same order.
	private static final int[] MENU_BUTTONS = { R.id.menuHomeButton, R.id.menuCyneriaPrivilegeButton,
			R.id.menuPlacePrivilegeButton, R.id.menuBrandPrivilegeButton, R.id.menuLifePrivilegeButton,
			R.id.menuShowCardButton, R.id.menuPreferenceButton, R.id.menuContactButton, R.id.menuAboutButton };
	/**
	 * Must match MENU_BUTTONS in length and order. The loop reads both arrays with the same index,
	 * so a shorter array here throws.
	 */
	private static final Class<?>[] MENU_SCREENS = { DigiMainActivity.class, CyneriaPrivilegeActivity.class,
			PlacePrivilegeActivity.class, BrandPrivilegeActivity.class, LifePrivilegeActivity.class,
			ShowCardActivity.class, PreferenceActivity.class, ContactActivity.class, AboutActivity.class };

	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		slidingMenu = new SlidingMenu(this);
		View menu = getLayoutInflater().inflate(R.layout.menu_sliding, slidingMenu, false);
		slidingMenu.setMenu(menu);
		for (int i = 0; i < MENU_BUTTONS.length; i++) {
			// Copied into a final local so that each listener keeps its own screen class.
			final Class<?> screen = MENU_SCREENS[i];
			menu.findViewById(MENU_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingMenu.showContent();
					// The entry of the screen already shown only closes the menu.
					if (screen != BaseActivity.this.getClass()) {
						startActivity(screen);
					}
				}
			});
		}
		menu.findViewById(R.id.menuLogoutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showContent();
				logout(LoginActivity.class);
			}
		});
	}

	/**
	 * The subclass layout becomes the content above the sliding menu.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflating against slidingMenu without attaching keeps the layout's own parameters; the
		// View overload then installs the view.
		setContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
		// The window's view is the SlidingMenu, which holds both the menu and the content.
		super.setContentView(slidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button, shown by setDisplayHomeAsUpEnabled in onCreate, slides the menu in or
		// out instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			slidingMenu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
