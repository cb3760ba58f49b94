/*
 * Tests the app's own screens: PlayerSelection, NoPlayer and WidgetPreferences. Each is built with
 * Robolectric, either from the intent a widget broadcast started or directly for the settings, and
 * then driven through its views. The helpers install both players, search view trees by type, and
 * click a preference by finding its row in the settings list. The widget preferences are the
 * shared state, and both the tests and the screens under test read and write them.
 */
package de.belsatix.playerwidgets;

import static de.belsatix.playerwidgets.Players.BOOKS;
import static de.belsatix.playerwidgets.Players.MUSIC;
import static de.belsatix.playerwidgets.Players.app;
import static de.belsatix.playerwidgets.Players.install;
import static de.belsatix.playerwidgets.Players.nextCommand;
import static de.belsatix.playerwidgets.Players.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import de.belsatix.mortplayer.BasePlaybackConnection;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final SharedPreferences prefs = WidgetPreferences.getSharedPreferences(app());

	/**
	 * With two players installed the widget action opens the chooser instead of acting, and the
	 * screen is built from that started intent.
	 */
	private static PlayerSelection openChoice(String widgetAction) {
		install(MUSIC);
		install(BOOKS);
		send(new Intent(widgetAction));
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return Robolectric.buildActivity(PlayerSelection.class, intent).setup().get();
	}

	/**
	 * Depth first with the parent before its children, so index 0 is the first matching view in
	 * layout order.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	/**
	 * Matches the adapter's items by identity and clicks each row that holds the preference. A key
	 * that is not shown clicks nothing.
	 */
	private static void click(WidgetPreferences settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, i);
	}

	@Test
	public void playerChoiceStartsTheChosenPlayer() {
		PlayerSelection choice = openChoice(PlayerWidgetProvider.WIDGET_INIT_PLAY);
		// app_music is listed first and app_ab second, so position 1 chooses BOOKS.
		assertEquals(app().getString(R.string.app_music), choice.getListAdapter().getItem(0));
		assertEquals(app().getString(R.string.app_ab), choice.getListAdapter().getItem(1));

		shadowOf(choice.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BOOKS + " widget=play", nextCommand());
		// After the choice, the last broadcast is an update in the initializing state. A
		// BasePlaybackConnection has been unbound and the chooser is finishing.
		Intent reset = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals(PlayerWidgetProvider.WIDGET_UPDATE, reset.getAction());
		assertEquals(PlayerWidgetProvider.STATE_SERVICE_INITIALIZING, reset.getIntExtra("state", 0));
		assertTrue(shadowOf(app()).getUnboundServiceConnections().get(0) instanceof BasePlaybackConnection);
		assertTrue(choice.isFinishing());
	}

	@Test
	public void playerChoiceOpensThePlayerForShowPlayer() {
		PlayerSelection choice = openChoice(PlayerWidgetProvider.WIDGET_SHOW_PLAYER);
		shadowOf(choice.getListView()).performItemClick(0);
		// For WIDGET_SHOW_PLAYER, the chosen player's main screen is opened by action instead of
		// sending a service command.
		assertEquals("de.belsatix.folderplayer.MainPlayer", shadowOf(app()).getNextStartedActivity().getAction());
		assertTrue(choice.isFinishing());
	}

	@Test
	public void noPlayerSaysSo() {
		// With no player installed, WIDGET_INIT opens NoPlayer, and its first text view must say
		// that none are installed.
		send(new Intent(PlayerWidgetProvider.WIDGET_INIT));
		Intent intent = shadowOf(app()).getNextStartedActivity();
		NoPlayer screen = Robolectric.buildActivity(NoPlayer.class, intent).setup().get();
		TextView text = find(screen.findViewById(android.R.id.content), TextView.class, new ArrayList<>()).get(0);
		assertEquals(app().getString(R.string.noPlayersInstalled), text.getText().toString());
	}

	@Test
	public void settingsStartAtTheWidgetsDefaultsAndNameEachChoice() {
		ActivityController<WidgetPreferences> controller = Robolectric.buildActivity(WidgetPreferences.class).setup();
		WidgetPreferences settings = controller.get();
		// Pairs of preference key and expected default value. Each list's summary must also equal
		// the label of its current entry.
		String[][] defaults = {{"background", "default"}, {"cover", "questionmark"}, {"showCover", "always"},
				{"buttonImages", "white"}, {"w1x1_init", "init"}, {"w1x1_action", "popup"}, {"w4x1_button1", "none"},
				{"w4x1_button2", "none"}, {"w2x2_button1", "none"}, {"w2x2_button2", "none"}, {"w4x1_tapInfo", "popup"},
				{"w2x2_tapInfo", "popup"}, {"w4x2_tapInfo", "popup"}};
		for (String[] setting : defaults) {
			ListPreference list = (ListPreference) settings.findPreference(setting[0]);
			assertEquals(setting[0], setting[1], list.getValue());
			assertEquals(setting[0], list.getEntry(), list.getSummary());
		}
		for (String key : new String[] {"widget_playOnCover", "showPlayOnCover", "showPlayOnMainScreen", "w4x1_toggleButton", "w2x2_toggleButton"})
			assertTrue(key, prefs.getBoolean(key, false));
		// These booleans must be stored as false, not just missing, since contains is checked as
		// well.
		for (String key : new String[] {"noRemote", "hideUnitialized", "showPlayOnInitScreen"})
			assertTrue(key, prefs.contains(key) && !prefs.getBoolean(key, true));

		prefs.edit().putString("w4x2_tapInfo", "player").commit();
		// The summary follows a value written straight to the preferences while the screen is
		// open.
		assertEquals(app().getString(R.string.action_player), settings.findPreference("w4x2_tapInfo").getSummary());

		// Leaving the settings screen must make WIDGET_REFRESH the most recent broadcast.
		controller.pause().stop();
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals(PlayerWidgetProvider.WIDGET_REFRESH, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void textColourIsPickedFromTheCurrentOneOrTheDefault() {
		prefs.edit().putInt("textColor", 0xff102030).commit();
		WidgetPreferences settings = Robolectric.buildActivity(WidgetPreferences.class).setup().get();
		click(settings, "textColor");
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		List<SeekBar> channels = find(picker, SeekBar.class, new ArrayList<>());
		// The picker opens on the stored colour, one seek bar per red, green and blue channel, so
		// 0xff102030 gives 0x10, 0x20 and 0x30.
		assertEquals(0x10, channels.get(0).getProgress());
		assertEquals(0x20, channels.get(1).getProgress());
		assertEquals(0x30, channels.get(2).getProgress());

		channels.get(2).setProgress(0x40);
		// The first button saves the picked colour. Blue changed to 0x40 gives 0xff102040, with
		// alpha kept at 0xff.
		find(picker, Button.class, new ArrayList<>()).get(0).performClick();
		assertEquals(0xff102040, prefs.getInt("textColor", 0));

		click(settings, "textColor");
		picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The second button stores the default white, 0xffffffff, and closes the dialog.
		find(picker, Button.class, new ArrayList<>()).get(1).performClick();
		assertEquals(0xffffffff, prefs.getInt("textColor", 0));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}
}
