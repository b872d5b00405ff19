/*
 * Keeps seven on/off settings as boolean keys in store and shows them as toggle buttons. onResume
 * seeds defaults the first time, then copies each stored value into a field and a toggle.
 * settingsOptionClick sends a view id to a method that flips the matching field, sets the toggle
 * to match and writes the value back at once.
 */
package com.draroro.zoomchat;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

public class SettingActivity extends BaseActivity{

	
	private ToggleButton useWifiTB;
	private ToggleButton enableLocationUpdateTB;
	private ToggleButton enableSosTB;
	private ToggleButton enableBatteryTB;
	private ToggleButton enableInvisibleModeTB;
	private ToggleButton addAppShortcutTB;
	private ToggleButton offlineTB;
	
	private boolean bAppShortcut=false;
	private boolean bLocationUpdate=false;
	private boolean bUseWiFi=false;
	private boolean bEnableSOS=false;
	public boolean bEnableBattery=false;
	private boolean bEnableInvisisbleMode=false;
	private boolean bOffline=false;

	/**
	 * Keys into store. Other code can read them through these public names.
	 */
	public static String SETTINGS_ON="settingsOn";
	public static String USE_WI_FI="use_WiFi";
	public static String LOCATION_UPDATE="location_Update";
	public static String ENABLE_SOS="enable_SOS";
	public static String ENABLE_BATTERY="enable_Battery";
	public static String ENABLE_INVISIBLE_MODE="enable_Invisible_Mode";
	public static String APP_SHORTCUT="app_shortcut";
	public static String OFFLINE="offline";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		useWifiTB = (ToggleButton)findViewById(R.id.useWifiTB);
		enableLocationUpdateTB = (ToggleButton)findViewById(R.id.enableLocationUpdateTB);
		enableSosTB = (ToggleButton)findViewById(R.id.enableSosTB);
		enableBatteryTB = (ToggleButton)findViewById(R.id.enableBatteryTB);
		enableInvisibleModeTB = (ToggleButton)findViewById(R.id.enableInvisibleModeTB);
		addAppShortcutTB = (ToggleButton)findViewById(R.id.addAppShortcutTB);
		offlineTB = (ToggleButton)findViewById(R.id.offlineTB);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		 // All seven keys are written together, so the absence of USE_WI_FI alone marks a first
		 // visit. Defaults are location, SOS, battery and shortcut on, and Wi-Fi, invisible mode
		 // and offline off.
		 if(!store.contains(USE_WI_FI)){
			 store.setBoolean(USE_WI_FI,false);
			 store.setBoolean(LOCATION_UPDATE,true);
			 store.setBoolean(ENABLE_SOS,true);
			 store.setBoolean(ENABLE_BATTERY,true);
			 store.setBoolean(ENABLE_INVISIBLE_MODE,false);
			 store.setBoolean(APP_SHORTCUT,true);
			 store.setBoolean(OFFLINE,false);
		 }
		 
		// Read after the seeding, so a tap on the first visit flips the seeded value.
		bLocationUpdate = store.getBoolean(LOCATION_UPDATE);
		 bUseWiFi = store.getBoolean(USE_WI_FI);
		 bEnableSOS = store.getBoolean(ENABLE_SOS);
		 bEnableBattery = store.getBoolean(ENABLE_BATTERY);
		 bEnableInvisisbleMode = store.getBoolean(ENABLE_INVISIBLE_MODE);
		 bAppShortcut = store.getBoolean(APP_SHORTCUT);
		 bOffline = store.getBoolean(OFFLINE);
		 
		// Read from store again rather than from the fields, but both hold the same values just
		// loaded.
		useWifiTB.setChecked(store.getBoolean(USE_WI_FI));
		enableLocationUpdateTB.setChecked(store.getBoolean(LOCATION_UPDATE));
		enableSosTB.setChecked(store.getBoolean(ENABLE_SOS));
		enableBatteryTB.setChecked(store.getBoolean(ENABLE_BATTERY));
		enableInvisibleModeTB.setChecked(store.getBoolean(ENABLE_INVISIBLE_MODE));
		addAppShortcutTB.setChecked(store.getBoolean(APP_SHORTCUT));
		offlineTB.setChecked(store.getBoolean(OFFLINE));
		
	}


	public void settingsOptionClick(View v)
	{
		// The location row and its toggle both go to enableLocation, so a tap on either flips the
		// same setting.
		switch (v.getId()) {
		case R.id.offlineTB:
			offLine();
			break;
		case R.id.useWifiTB:
			wifiSettings();
			break;
		case R.id.enableLocationUpdateRL:
			enableLocation();
			break;
		case R.id.enableLocationUpdateTB:
			enableLocation();
			break;
		case R.id.enableInvisibleModeTB:
			enableInvisibleMode();
			break;
		case R.id.addAppShortcutTB:
			appShortcut();
			break;
		case R.id.enableSosTB:
			enableSOS();
			break;

		default:
			break;
		}
	}


	/**
	 * Flips based on the field, not on the button's own state, then sets the button to match.
	 * Example: bOffline false, tap, field and toggle become true, and OFFLINE=true is stored.
	 */
	private void offLine() {
		if(bOffline)
		{
			offlineTB.setChecked(false);
			bOffline = false;
		}
		else
		{
			offlineTB.setChecked(true);
			bOffline = true;
		}
		store.setBoolean(OFFLINE,bOffline);
	}


	/**
	 * Same pattern for the shortcut setting: flip the field, sync the toggle, store APP_SHORTCUT.
	 */
	private void appShortcut() {
		if(bAppShortcut)
		{
			addAppShortcutTB.setChecked(false);
			bAppShortcut = false;
		}
		else
		{
			addAppShortcutTB.setChecked(true);
			bAppShortcut = true;
		}
		store.setBoolean(APP_SHORTCUT,bAppShortcut);
	}


	/**
	 * Same pattern, storing ENABLE_INVISIBLE_MODE.
	 */
	private void enableInvisibleMode() {
		if(bEnableInvisisbleMode)
		{
			enableInvisibleModeTB.setChecked(false);
			bEnableInvisisbleMode = false;
		}
		else
		{
			enableInvisibleModeTB.setChecked(true);
			bEnableInvisisbleMode = true;
		}
		store.setBoolean(ENABLE_INVISIBLE_MODE,bEnableInvisisbleMode);
	}


	/**
	 * Same pattern, storing ENABLE_SOS.
	 */
	private void enableSOS() {
		if(bEnableSOS)
		{
			enableSosTB.setChecked(false);
			bEnableSOS = false;
		}
		else
		{
			enableSosTB.setChecked(true);
			bEnableSOS = true;
		}
		store.setBoolean(ENABLE_SOS,bEnableSOS);
	}


	/**
	 * Same pattern, storing LOCATION_UPDATE; reached from both the row and the toggle.
	 */
	private void enableLocation() {
		if(bLocationUpdate)
		{
			enableLocationUpdateTB.setChecked(false);
			bLocationUpdate = false;
		}
		else
		{
			enableLocationUpdateTB.setChecked(true);
			bLocationUpdate = true;
		}
		store.setBoolean(LOCATION_UPDATE,bLocationUpdate);
	}


	/**
	 * Same pattern, storing USE_WI_FI.
	 */
	private void wifiSettings() {
		if(bUseWiFi)
		{
			useWifiTB.setChecked(false);
			bUseWiFi = false;
		}
		else
		{
			useWifiTB.setChecked(true);
			bUseWiFi = true;
		}
		store.setBoolean(USE_WI_FI,bUseWiFi);
	}

}
