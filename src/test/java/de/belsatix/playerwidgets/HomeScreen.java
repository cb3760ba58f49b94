/*
 * Output goes to standard out instead of assertions. The test first builds one view per widget
 * size through the shadow widget manager and broadcasts one update. print then walks each widget's
 * view tree depth first. report reads, once each, Robolectric's queues of started services,
 * stopped services and started activities. When the started activity belongs to this app, report
 * builds that screen from the intent and prints its contents as well.
 */
package de.belsatix.playerwidgets;

import static de.belsatix.playerwidgets.Players.MUSIC;
import static de.belsatix.playerwidgets.Players.app;
import static de.belsatix.playerwidgets.Players.clearCommands;
import static de.belsatix.playerwidgets.Players.install;
import static de.belsatix.playerwidgets.Players.nextCommand;
import static de.belsatix.playerwidgets.Players.send;
import static de.belsatix.playerwidgets.Players.update;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does the home screen's and the music player's part, so that the app runs here: places one widget
 * of each size, sends the player's update from the properties title, artist, album, state and
 * cover, prints what each widget shows, then taps the 4x1 widget's control named by the property
 * tap (default play) and prints what that produced. Run: mvn -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	@Test
	public void run() throws Exception {
		// With only MUSIC installed, the widgets have a single player service to send commands to.
		install(MUSIC);
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app()));
		Map<String, View> widgets = new LinkedHashMap<>();
		widgets.put("1x1", home.getViewFor(home.createWidget(PlayerWidgetProvider1x1.class, R.layout.widget_1x1)));
		widgets.put("2x2", home.getViewFor(home.createWidget(PlayerWidgetProvider2x2.class, R.layout.widget_2x2)));
		widgets.put("4x1", home.getViewFor(home.createWidget(PlayerWidgetProvider4x1.class, R.layout.widget_4x1)));
		widgets.put("4x2", home.getViewFor(home.createWidget(PlayerWidgetProvider4x2.class, R.layout.widget_4x2)));

		// The state property is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException before anything is sent. The cover property has no default and
		// stays null unless given.
		send(update(Integer.parseInt(System.getProperty("state", "2")), System.getProperty("title", "Title"),
				System.getProperty("artist", "Artist"), System.getProperty("album", "Album"), System.getProperty("cover")));
		for (Map.Entry<String, View> widget : widgets.entrySet()) {
			System.out.println("Widget " + widget.getKey() + ":");
			print(widget.getValue());
		}

		// Drops the commands sent while placing widgets and handling the update, so report sees
		// only what the tap caused.
		clearCommands();
		String control = System.getProperty("tap", "play");
		System.out.println("Tap on " + control + " of the 4x1 widget:");
		// The tap property is looked up by reflection as a field of R.id, so it must be an exact
		// id name such as play or stop. An unknown name throws NoSuchFieldException.
		widgets.get("4x1").findViewById(R.id.class.getField(control).getInt(null)).performClick();
		// Idling the main looper lets the work posted by the click run before report reads the
		// queues.
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	private static void report() {
		// Each queue is read once, so only the first command, stopped service and started activity
		// after the tap are reported.
		String command = nextCommand();
		Intent stopped = shadowOf(app()).getNextStoppedService();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		if (command != null)
			System.out.println("  the player's service received: " + command);
		if (stopped != null)
			System.out.println("  the player's service was stopped: " + stopped.getAction());
		if (opened == null) {
			// This line is printed only when all three queues were empty.
			if (command == null && stopped == null)
				System.out.println("  nothing reached a player or opened a screen");
			return;
		}
		ResolveInfo own = app().getPackageManager().resolveActivity(opened, 0);
		// An activity that does not resolve, or resolves to another package, is only named by its
		// action and not built.
		if (own == null || !app().getPackageName().equals(own.activityInfo.packageName)) {
			System.out.println("  opened the player's screen " + opened.getAction());
			return;
		}
		System.out.println("  opened " + own.activityInfo.name + ", which shows:");
		// setup takes the screen through create, start and resume with the opened intent, so the
		// printout reflects what it shows after that tap.
		Activity screen = Robolectric.buildActivity(screenClass(own), opened).setup().get();
		// On list screens each item is printed by its toString. Two-state preferences also get [x]
		// or [ ] by their checked state.
		if (screen instanceof ListActivity) {
			ListAdapter items = ((ListActivity) screen).getListView().getAdapter();
			for (int i = 0; i < items.getCount(); i++) {
				Object item = items.getItem(i);
				boolean box = item instanceof TwoStatePreference;
				System.out.println("    " + item + (box ? (((TwoStatePreference) item).isChecked() ? " [x]" : " [ ]") : ""));
			}
		} else
			print(screen.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenClass(ResolveInfo info) {
		try {
			// The class named by the resolved activity info is cast unchecked to an Activity
			// class. A class that cannot be loaded becomes an IllegalStateException.
			return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Prints the visible texts and images below view, each with its id. */
	private static void print(View view) {
		// A hidden view skips its whole subtree, since its children are never visited.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views without a positive id, such as untagged layout texts, are labelled "text".
		String id = view.getId() > 0 ? app().getResources().getResourceEntryName(view.getId()) : "text";
		// TextViews and ImageViews are leaves. An ImageView without a drawable prints nothing, and
		// only ViewGroups are descended into.
		if (view instanceof TextView)
			System.out.println("    " + id + ": \"" + ((TextView) view).getText() + "\"");
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			System.out.println("    " + id + ": " + describe(((ImageView) view).getDrawable()));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	private static String describe(Drawable image) {
		// A created-from resource id of -1 means the bitmap was not inflated from a resource, so
		// its shadow description is printed. Any other drawable is named by its resource entry.
		if (image instanceof BitmapDrawable && shadowOf(image).getCreatedFromResId() == -1)
			return shadowOf(((BitmapDrawable) image).getBitmap()).getDescription();
		return "image " + app().getResources().getResourceEntryName(shadowOf(image).getCreatedFromResId());
	}
}
