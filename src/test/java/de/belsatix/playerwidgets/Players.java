package de.belsatix.playerwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;

/**
 * The player apps' part, which this app doesn't hold: installing a player makes its service action
 * resolve and its service bindable, its broadcasts are sent as it would send them, and the commands
 * its service got are read back from the services the app started.
 */
final class Players {
	static final String MUSIC = "de.belsatix.folderplayer.PlaybackService";
	static final String BOOKS = "de.belsatix.audiobookplayer.PlaybackService";

	private Players() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void install(String service) {
		ComponentName component = new ComponentName(service.substring(0, service.lastIndexOf('.')), service);
		IntentFilter filter = new IntentFilter(service);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(component);
		try {
			shadowOf(app().getPackageManager()).addIntentFilterForService(component, filter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(service), component, new Binder());
	}

	/** Sends a broadcast and lets the receivers run. */
	static void send(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A player's update, as its service broadcasts it. */
	static Intent update(int state, String title, String artist, String album, String cover) {
		return new Intent(PlayerWidgetProvider.WIDGET_UPDATE).putExtra("state", state).putExtra("trackTitle", title)
				.putExtra("trackArtist", artist).putExtra("trackAlbum", album).putExtra("cover", cover);
	}

	/** The next command a player's service got, as "service widget=play", or null. */
	static String nextCommand() {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null)
			return null;
		String key = intent.hasExtra("widget") ? "widget" : "button";
		return intent.getAction() + " " + key + "=" + intent.getStringExtra(key);
	}

	/** Forgets the commands the players' services got so far. */
	static void clearCommands() {
		while (shadowOf(app()).getNextStartedService() != null);
	}
}
