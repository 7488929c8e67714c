/*
 * Shows the member card by copying the stored accountNo and userName strings into two text views
 * when the screen is created.
 */
package com.cyneria.digivipclub;

import android.os.Bundle;
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;

public class ShowCardActivity extends BaseActivity {
	private SharedPreferencesManager preferencesManager;
	
	private TextView cardUserNo;
	private TextView cardUserName;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_card);
        
        cardUserNo = (TextView)findViewById(R.id.cardUserNo);
        cardUserName = (TextView)findViewById(R.id.cardUserName);
        preferencesManager = new SharedPreferencesManager(this);
        // A key that was never saved gives null, and the view then shows empty text.
        cardUserNo.setText(preferencesManager.getString("accountNo"));
        cardUserName.setText(preferencesManager.getString("userName"));
    }
}
