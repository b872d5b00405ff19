package com.draroro.zoomchat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends ServerTest {

	private static boolean on(SettingActivity screen, int id) {
		return ((ToggleButton) screen.findViewById(id)).isChecked();
	}

	@Test
	public void togglesAreSeededOnTheFirstVisitAndKeptOnTheNext() {
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		shadowOf(friends).clickMenuItem(R.id.settingIB);
		Intent next = nextStarted(friends);
		SettingActivity first = open(SettingActivity.class, next);
		assertTrue(on(first, R.id.enableSosTB));
		assertFalse(on(first, R.id.useWifiTB));
		// A tap on the first visit flips what the seeding showed.
		first.findViewById(R.id.enableSosTB).performClick();
		first.findViewById(R.id.useWifiTB).performClick();
		assertFalse(on(first, R.id.enableSosTB));

		SettingActivity second = open(SettingActivity.class, next);
		assertFalse(on(second, R.id.enableSosTB));
		assertTrue(on(second, R.id.useWifiTB));
		assertTrue(on(second, R.id.enableLocationUpdateTB));
		assertTrue(on(second, R.id.addAppShortcutTB));
		assertFalse(on(second, R.id.offlineTB));
	}

	@Test
	public void theLocationRowAndItsToggleFlipTheSameSetting() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
		SettingActivity screen = open(SettingActivity.class, intent);
		screen.findViewById(R.id.enableLocationUpdateRL).performClick();
		assertFalse(on(screen, R.id.enableLocationUpdateTB));
		screen.findViewById(R.id.enableLocationUpdateTB).performClick();
		screen.findViewById(R.id.enableLocationUpdateRL).performClick();
		assertFalse(on(open(SettingActivity.class, intent), R.id.enableLocationUpdateTB));
	}
}
