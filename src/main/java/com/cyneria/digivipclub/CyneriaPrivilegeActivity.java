package com.cyneria.digivipclub;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;

/**
 * The club's own privileges: a banner, a title and the HTML text of cyneria_privilege_text.
 */
public class CyneriaPrivilegeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cyneria_privilege);

		TextView privilegeText = (TextView) findViewById(R.id.cyneriaPrivilegeText);
		privilegeText.setMovementMethod(LinkMovementMethod.getInstance());
		privilegeText.setText(Html.fromHtml(getString(R.string.cyneria_privilege_text)));
	}
}
