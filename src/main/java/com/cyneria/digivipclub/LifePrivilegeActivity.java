/*
 * Menu screen of six image buttons, each opening LifePrivilegeVipDetailActivity with its privilege
 * type id under the "PrivilegeTypeId" extra. All listeners share one Intent built in onCreate.
 * Each click overwrites that extra before starting the Activity, so the id sent is always the one
 * for the button just pressed.
 */
package com.cyneria.digivipclub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.cyneria.menu.BaseActivity;

public class LifePrivilegeActivity extends BaseActivity {
	
	private ImageButton vipVehicleButton;
	private ImageButton vipConsultantButton;
	private ImageButton vipInfoButton;
	private ImageButton vipHouseButton;
	private ImageButton vipTripButton;
	private ImageButton vipReservationButton;
	/**
	 * One instance is reused by every listener. putExtra with the same key replaces the earlier
	 * value, so no id from a previous click is carried along.
	 */
	private Intent intent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Pass savedInstanceState to super's onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_life_privilege);
		
		// Define buttons.
		vipVehicleButton = (ImageButton)findViewById(R.id.vipVehicle);
		vipConsultantButton = (ImageButton)findViewById(R.id.vipConsultant);
		vipInfoButton = (ImageButton)findViewById(R.id.vipInfo);
		vipHouseButton = (ImageButton)findViewById(R.id.vipHouse);
		vipTripButton = (ImageButton)findViewById(R.id.vipTrip);
		vipReservationButton = (ImageButton)findViewById(R.id.vipReservation);
		
		// Define intent.
		intent = new Intent(this, LifePrivilegeVipDetailActivity.class);
		
		// Each button opens the detail screen for its privilege type.
		vipVehicleButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				// The detail screen reads this extra with getString and sends it to the server as
				// PrivilegeTypeID.
				intent.putExtra("PrivilegeTypeId", Constants.VIP_VEHICLE_ID);
				startActivity(intent);
			}
		});
		
		vipConsultantButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				intent.putExtra("PrivilegeTypeId", Constants.VIP_CONSULTANT_ID);
				startActivity(intent);
			}
		});
		
		vipInfoButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				intent.putExtra("PrivilegeTypeId", Constants.VIP_INFO_ID);
				startActivity(intent);
			}
		});
		
		vipHouseButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				intent.putExtra("PrivilegeTypeId", Constants.VIP_HOUSE_ID);
				startActivity(intent);
			}
		});
		
		vipTripButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				intent.putExtra("PrivilegeTypeId", Constants.VIP_TRIP_ID);
				startActivity(intent);
			}
		});
		
		vipReservationButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				intent.putExtra("PrivilegeTypeId", Constants.VIP_RESERVATION_ID);
				startActivity(intent);
			}
		});
	}
}
