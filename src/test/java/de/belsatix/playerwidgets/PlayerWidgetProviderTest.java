/*
 * Tests PlayerWidgetProvider through the views Robolectric builds for placed widgets. Widgets are
 * created through the shadow widget manager, and player broadcasts are sent through Players. Each
 * test then reads back the texts and drawable resource ids shown, the commands the player services
 * got, and the services stopped or activities started. The widget preferences are the shared
 * state, and tests often write them directly to choose per-size actions before tapping. Every
 * placement and tap idles the main looper, so the provider has handled the broadcast or click
 * before the asserts run.
 */
package de.belsatix.playerwidgets;

import static de.belsatix.playerwidgets.Players.BOOKS;
import static de.belsatix.playerwidgets.Players.MUSIC;
import static de.belsatix.playerwidgets.Players.app;
import static de.belsatix.playerwidgets.Players.clearCommands;
import static de.belsatix.playerwidgets.Players.install;
import static de.belsatix.playerwidgets.Players.nextCommand;
import static de.belsatix.playerwidgets.Players.send;
import static de.belsatix.playerwidgets.Players.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetProviderTest {
	/**
	 * The app icon, used wherever a real decodable image file is needed for a cover.
	 */
	private static final String IMAGE = "src/main/res/drawable/icon.png";

	/**
	 * Both are assigned in setUp, which runs before each test.
	 */
	private ShadowAppWidgetManager widgets;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		widgets = shadowOf(AppWidgetManager.getInstance(app()));
		prefs = WidgetPreferences.getSharedPreferences(app());
	}

	/**
	 * Idles after creating the widget so the provider has drawn it, and sent its check commands,
	 * before getViewFor returns the view.
	 */
	private View place(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = widgets.createWidget(provider, layout);
		shadowOf(Looper.getMainLooper()).idle();
		return widgets.getViewFor(id);
	}

	private View place4x1() {
		return place(PlayerWidgetProvider4x1.class, R.layout.widget_4x1);
	}

	private static void tap(View widget, int id) {
		widget.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable's source resource id so asserts can compare it with R.drawable
	 * constants. coverBitmap covers bitmaps built at runtime.
	 */
	private static int image(View widget, int id) {
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String coverBitmap(View widget) {
		BitmapDrawable cover = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.coverImage)).getDrawable();
		return shadowOf(cover.getBitmap()).getDescription();
	}

	/**
	 * Explicit intents are reported by short class name, such as ".WidgetPreferences", and
	 * implicit ones by action. Each call consumes one queued activity and throws
	 * NullPointerException if none was started.
	 */
	private static String startedActivity() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
	}

	@Test
	public void placedWidgetsDrawIdleStateAndAskEachInstalledPlayer() {
		install(MUSIC);
		install(BOOKS);
		View w1x1 = place(PlayerWidgetProvider1x1.class, R.layout.widget_1x1);
		// Placing the first widget sends a check command to each installed player's service, in
		// install order.
		assertEquals(MUSIC + " widget=check", nextCommand());
		assertEquals(BOOKS + " widget=check", nextCommand());
		View w2x2 = place(PlayerWidgetProvider2x2.class, R.layout.widget_2x2);
		View w4x2 = place(PlayerWidgetProvider4x2.class, R.layout.widget_4x2);

		// While idle, the 1x1 widget shows the app title and player icon, but every larger size
		// shows the not-bound text, a play button and the question-mark cover.
		assertEquals(app().getString(R.string.app_icon_title), text(w1x1, R.id.trackTitle));
		assertEquals(R.drawable.icon_player, image(w1x1, R.id.coverImage));
		for (View widget : new View[] {w2x2, w4x2, place4x1()}) {
			assertEquals(app().getString(R.string.service_not_bound), text(widget, R.id.trackTitle));
			assertEquals(R.drawable.play, image(widget, R.id.play));
			assertEquals(R.drawable.nocover_widget_qm, image(widget, R.id.coverImage));
		}
	}

	@Test
	public void playerAnnouncesItselfOnlyWhenKnown() {
		send(new Intent("de.belsatix.mortplayer.SERVICE_INIT").putExtra("service", "de.belsatix.audiobookplayer"));
		assertEquals("de.belsatix.audiobookplayer", prefs.getString("activeService", null));

		// A SERVICE_INIT naming an unknown package leaves the previously stored activeService
		// unchanged.
		send(new Intent("de.belsatix.mortplayer.SERVICE_INIT").putExtra("service", "com.example.player"));
		assertEquals("de.belsatix.audiobookplayer", prefs.getString("activeService", null));
	}

	@Test
	public void playerUpdateShowsTrackAndPlayButtonReachesPlayer() {
		install(MUSIC);
		View widget = place4x1();
		send(update(PlayerWidgetProvider.STATE_PLAYING, "Title", "Artist", "Album", null));

		assertEquals("Title", text(widget, R.id.trackTitle));
		assertEquals("Artist", text(widget, R.id.trackArtist));
		assertEquals("Album", text(widget, R.id.trackAlbum));
		// In the playing state both the plain and the translucent play images switch to their
		// pause versions.
		assertEquals(R.drawable.pause, image(widget, R.id.play));
		assertEquals(R.drawable.pause_trans, image(widget, R.id.playTrans));

		// Clearing first separates the tap's command from the check commands sent on placement.
		clearCommands();
		tap(widget, R.id.play);
		assertEquals(MUSIC + " widget=play", nextCommand());
	}

	@Test
	public void idleStatesShowTheirTextsAndStoppedForgetsPlayer() {
		View widget = place4x1();
		View small = place(PlayerWidgetProvider1x1.class, R.layout.widget_1x1);
		// No player is installed here. The initializing and no-file states replace the title with
		// their own texts, on the 1x1 widget as well.
		send(update(PlayerWidgetProvider.STATE_SERVICE_INITIALIZING, "", "", "", null));
		assertEquals(app().getString(R.string.service_initializing), text(widget, R.id.trackTitle));
		assertEquals(app().getString(R.string.service_initializing), text(small, R.id.trackTitle));
		send(update(PlayerWidgetProvider.STATE_NOFILE, "", "", "", null));
		assertEquals(app().getString(R.string.service_no_songs), text(widget, R.id.trackTitle));

		// activeService is set beforehand so the assert proves that STATE_SERVICE_STOPPED removes
		// it.
		prefs.edit().putString("activeService", "de.belsatix.folderplayer").commit();
		send(update(PlayerWidgetProvider.STATE_SERVICE_STOPPED, "", "", "", null));
		assertEquals(app().getString(R.string.service_not_bound), text(widget, R.id.trackTitle));
		assertNull(prefs.getString("activeService", null));
	}

	@Test
	public void coverComesFromFileFolderLibraryOrSettings() throws Exception {
		View widget = place4x1();
		Path folder = Files.createTempDirectory("album");
		Path cover = Files.copy(Paths.get(IMAGE), folder.resolve("track.png"));
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", cover.toString()));
		// A cover path to a readable image is decoded from that file, so the bitmap description
		// contains "file:" followed by the path.
		assertTrue(coverBitmap(widget), coverBitmap(widget).contains("file:" + cover));

		// Makes Robolectric reject undecodable data, so the three-byte file fails and the folder
		// lookup is reached.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Path broken = Files.write(folder.resolve("broken.jpg"), new byte[] {1, 2, 3});
		Path folderCover = Files.copy(Paths.get(IMAGE), folder.resolve("folder.jpg"));
		// With folderPath and fileName given, the fallback searches that folder and finds
		// folder.jpg.
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", broken.toString())
				.putExtra("folderPath", folder.toString()).putExtra("fileName", "song.mp3"));
		assertTrue(coverBitmap(widget).contains("file:" + folderCover));

		Uri art = Uri.parse("content://media/external/audio/albumart/42");
		shadowOf(app().getContentResolver()).registerInputStream(art, new ByteArrayInputStream(Files.readAllBytes(Paths.get(IMAGE))));
		// A cover of the form "<id>.int" is read from the media store's album art for that id,
		// here 42.
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", "42.int"));
		assertTrue(((ImageView) widget.findViewById(R.id.coverImage)).getDrawable() instanceof BitmapDrawable);
		// Art that already has the widgets' cover size is handed on, not recycled.
		View small = place(PlayerWidgetProvider1x1.class, R.layout.widget_1x1);
		// 150 dp converted to pixels for the test density, for example 300 pixels at density 2.0.
		int px = (int) (150 * app().getResources().getDisplayMetrics().density);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(app().getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/albumart/43"), new ByteArrayInputStream(png.toByteArray()));
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", "43.int"));
		// Both the 4x1 and the 1x1 widget must still hold an unrecycled bitmap after the same
		// update.
		for (View shown : new View[] {widget, small})
			assertFalse(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.coverImage)).getDrawable()).getBitmap().isRecycled());

		// With cover set to "android", a missing cover file falls back to the matching placeholder
		// drawable.
		prefs.edit().putString("cover", "android").commit();
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", new File(folder.toFile(), "missing.jpg").getPath()));
		assertEquals(R.drawable.nocover_widget_android, image(widget, R.id.coverImage));
	}

	@Test
	public void transportControlsReachTheActivePlayer() {
		install(MUSIC);
		install(BOOKS);
		View widget = place4x1();
		// Maps the 4x1 widget's first user button to nextFolder, which later shows as userBtn1's
		// image and command.
		prefs.edit().putString("w4x1_button1", "nextFolder").commit();
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", null));
		clearCommands();
		tap(widget, R.id.play);
		// With two players installed and no activeService, the play tap sends nothing.
		assertNull("two players and none active: nobody to ask", nextCommand());

		send(new Intent("de.belsatix.mortplayer.SERVICE_INIT").putExtra("service", "de.belsatix.audiobookplayer"));
		// controls and commands are parallel arrays, so entry i of each must match. userBtn1 sends
		// the nextFolder command set above.
		int[] controls = {R.id.play, R.id.stop, R.id.rewind, R.id.ffwd, R.id.trackPrev, R.id.trackNext, R.id.folderPrev, R.id.folderNext, R.id.userBtn1};
		String[] commands = {"widget=play", "widget=stop", "button=rew", "button=ffwd", "button=prev", "button=next", "button=prevFolder", "button=nextFolder", "button=nextFolder"};
		for (int i = 0; i < controls.length; i++) {
			tap(widget, controls[i]);
			assertEquals(BOOKS + " " + commands[i], nextCommand());
		}
		assertEquals(R.drawable.folder_next, image(widget, R.id.userBtn1));
		// The second user button, left unconfigured, is removed from the layout.
		assertEquals(View.GONE, widget.findViewById(R.id.userBtn2).getVisibility());
	}

	@Test
	public void closeStopsThePlayerService() {
		install(MUSIC);
		View widget = place4x1();
		send(update(PlayerWidgetProvider.STATE_STOPPED, "T", "A", "B", null));
		// In the stopped state the stop control shows a close icon, and tapping it stops the
		// player's service instead of sending a command.
		assertEquals(android.R.drawable.ic_menu_close_clear_cancel, image(widget, R.id.stop));

		tap(widget, R.id.stop);
		assertEquals(MUSIC, shadowOf(app()).getNextStoppedService().getAction());
	}

	@Test
	public void settingsImageOpensSettings() {
		tap(place4x1(), R.id.preferences);
		assertEquals(".WidgetPreferences", startedActivity());
	}

	@Test
	public void showPlayerOpensPlayerOrChoiceOrNoPlayer() {
		View widget = place4x1();
		// With tapInfo set to player, the info tap depends on the number of installed players.
		// None opens NoPlayer, one opens that player's main screen, and two open a PlayerSelection
		// with runPlayer set.
		prefs.edit().putString("w4x1_tapInfo", "player").commit();
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", null));
		tap(widget, R.id.infoView);
		assertEquals("de.belsatix.playerwidgets.NoPlayer", startedActivity());

		install(MUSIC);
		tap(widget, R.id.infoView);
		assertEquals("de.belsatix.folderplayer.MainPlayer", startedActivity());

		install(BOOKS);
		tap(widget, R.id.infoView);
		Intent choice = shadowOf(app()).getNextStartedActivity();
		assertEquals("de.belsatix.playerwidgets.PlayerSelection", choice.getAction());
		assertTrue(choice.getBooleanExtra("runPlayer", false));
	}

	@Test
	public void popupAndMenuOpenPlayerInfo() {
		install(MUSIC);
		View widget = place4x1();
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", null));
		// With the default tapInfo, the info tap opens the player's info screen.
		tap(widget, R.id.infoView);
		assertEquals("de.belsatix.folderplayer.notification.info", startedActivity());

		send(new Intent(PlayerWidgetProvider.WIDGET_MENU));
		assertEquals("de.belsatix.folderplayer.notification.info", startedActivity());
		// WIDGET_MENU opens the info screen until noRemote is true, and then opens the player's
		// main screen instead.
		prefs.edit().putBoolean("noRemote", true).commit();
		send(new Intent(PlayerWidgetProvider.WIDGET_MENU));
		assertEquals("de.belsatix.folderplayer.MainPlayer", startedActivity());
	}

	@Test
	public void switchViewTogglesInfoAndButtons() {
		install(MUSIC);
		View widget = place4x1();
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", null));
		assertEquals(R.drawable.arrow_right, image(widget, R.id.switchView));
		clearCommands();

		// Each switchView tap flips the stored view between 0 and 1 and sends a check. The next
		// update then shows the button row in place of the info area, and the arrow turns left.
		tap(widget, R.id.switchView);
		assertEquals(1, prefs.getInt("view", 0));
		assertEquals(MUSIC + " widget=check", nextCommand());
		send(update(PlayerWidgetProvider.STATE_PLAYING, "T", "A", "B", null));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.buttonView).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.infoView).getVisibility());
		assertEquals(R.drawable.arrow_left, image(widget, R.id.switchView));

		tap(widget, R.id.switchView);
		assertEquals(0, prefs.getInt("view", 1));
	}

	@Test
	public void idleWidgetStartsTheOnlyPlayerOrAsks() {
		View widget = place4x1();
		// Without a player, a cover tap opens NoPlayer. With one player, the cover plays and the
		// info area sends init. Setting widget_playOnCover to false makes the cover send init too.
		tap(widget, R.id.coverImage);
		assertEquals("de.belsatix.playerwidgets.NoPlayer", startedActivity());

		install(MUSIC);
		clearCommands();
		tap(widget, R.id.coverImage);
		assertEquals(MUSIC + " widget=play", nextCommand());
		tap(widget, R.id.infoView);
		assertEquals(MUSIC + " widget=init", nextCommand());
		prefs.edit().putBoolean("widget_playOnCover", false).commit();
		tap(widget, R.id.coverImage);
		assertEquals(MUSIC + " widget=init", nextCommand());

		install(BOOKS);
		prefs.edit().putBoolean("widget_playOnCover", true).commit();
		// With two players, a cover tap opens the chooser with autoplay set and runPlayer unset.
		tap(widget, R.id.coverImage);
		Intent choice = shadowOf(app()).getNextStartedActivity();
		assertEquals("de.belsatix.playerwidgets.PlayerSelection", choice.getAction());
		assertTrue(choice.getBooleanExtra("autoplay", false));
		assertFalse(choice.getBooleanExtra("runPlayer", false));
	}

	@Test
	public void tapOnInitializingWidgetRefreshes() {
		install(MUSIC);
		View widget = place4x1();
		send(update(PlayerWidgetProvider.STATE_SERVICE_INITIALIZING, "", "", "", null));
		clearCommands();
		// In the initializing state a cover tap asks for a check instead of starting playback.
		tap(widget, R.id.coverImage);
		assertEquals(MUSIC + " widget=check", nextCommand());
	}

	@Test
	public void oneByOneTapsFollowSettings() {
		install(MUSIC);
		View widget = place(PlayerWidgetProvider1x1.class, R.layout.widget_1x1);
		clearCommands();
		// While idle, w1x1_init decides what a 1x1 tap does, play or opening the player.
		prefs.edit().putString("w1x1_init", "play").commit();
		tap(widget, R.id.coverImage);
		assertEquals(MUSIC + " widget=play", nextCommand());
		prefs.edit().putString("w1x1_init", "player").commit();
		tap(widget, R.id.trackTitle);
		assertEquals("de.belsatix.folderplayer.MainPlayer", startedActivity());

		send(update(PlayerWidgetProvider.STATE_PLAYING, "Title", "A", "B", null));
		assertEquals("Title", text(widget, R.id.trackTitle));
		assertEquals(R.drawable.nocover_widget_qm, image(widget, R.id.coverImage));
		// After an update the cover stays a placeholder when no cover was sent, and a cover tap
		// opens the info popup. w1x1_action decides what a tap on the background does.
		tap(widget, R.id.coverImage);
		assertEquals("de.belsatix.folderplayer.notification.info", startedActivity());
		prefs.edit().putString("w1x1_action", "play").commit();
		tap(widget, R.id.background);
		assertEquals(MUSIC + " widget=play", nextCommand());
	}
}
