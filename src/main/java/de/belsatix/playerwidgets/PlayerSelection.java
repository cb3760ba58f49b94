/*
 * Shows a list of the player services from PlayerWidgetProvider.services that are available on the
 * device, labelled by their package prefix. Tapping an entry does one of two things, depending on
 * the "runPlayer" launch extra. It either opens that player's main screen, or resets the widgets
 * and starts the chosen playback service with a "widget" command. The two lists are filled in
 * step, so a list position indexes both. The activity closes after the first choice.
 */
package de.belsatix.playerwidgets;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.belsatix.mortplayer.BasePlaybackConnection;
import de.belsatix.mortplayer.IBasePlaybackService;

import java.util.ArrayList;
import java.util.List;

public class PlayerSelection extends ListActivity {
	
	/**
	 * Parallel lists: the label at index i belongs to the service action at index i in
	 * playerSelServices.
	 */
	protected List<String> playerSelItems;
	protected List<String> playerSelServices;
	
	protected boolean autoplay = false;
	protected boolean runPlayer = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Both flags default to false when the launching intent lacks the extras.
		autoplay = getIntent().getBooleanExtra("autoplay", false);
		runPlayer = getIntent().getBooleanExtra("runPlayer", false);
		init();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, playerSelItems));
	}
	
	public void init() {
		playerSelItems = new ArrayList<String>();
		playerSelServices = new ArrayList<String>();
		
		// Available services that match neither prefix get no entry, so the list can be shorter
		// than the services array, or empty.
		for (String service : PlayerWidgetProvider.services) {
			if (PlayerWidgetProvider.isIntentAvailable(this, service)) {
				if (service.startsWith("de.belsatix.folderplayer")) {
					playerSelItems.add(getString(R.string.app_music));
					playerSelServices.add(service);
				} else if (service.startsWith("de.belsatix.audiobookplayer")) {
					playerSelItems.add(getString(R.string.app_ab));
					playerSelServices.add(service);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (runPlayer) {
			// The activity action comes from the service action, so "x.PlaybackService" becomes
			// "x.MainPlayer"; an action without that substring is used unchanged.
			Intent intent = new Intent(playerSelServices.get(position).replace("PlaybackService", "MainPlayer"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			// Reset the widgets to empty values in the initializing state
			Intent intent = new Intent("de.belsatix.playerwidgets.WIDGET_UPDATE");
			intent.putExtra("trackTitle", "");
			intent.putExtra("trackAlbum", "");
			intent.putExtra("trackArtist", "");
			intent.putExtra("cover", (String)null);
			// The reset broadcast goes out before the service is started, so the widgets show
			// empty fields until the service reports its own state.
			intent.putExtra("state", -2);
			sendBroadcast(intent);
			
			// This intent carries the service action and is also used for the bind below.
			intent = new Intent(playerSelServices.get(position));
			if (autoplay) {
				intent.putExtra("widget", "play");
				Log.d("MortPlayer Widget", "PlayerSelection: autoplay");
			} else
				intent.putExtra("widget", "init");
			startService(intent);
			
			// bind to the service once and release the binding right away
	        ServiceConnection conn = new BasePlaybackConnection(new BasePlaybackConnection.OnPlaybackConnection() {
				@Override
				public void onPlaybackDisconnected() {}
				@Override
				public void onPlaybackConnected(IBasePlaybackService playbackService) {}
	        }, null);
	        // Both callbacks are empty, so nothing from this connection is used by the activity.
	        bindService(intent, conn, Context.BIND_AUTO_CREATE);
	        unbindService(conn);
		}
		
		// Runs in both branches, so the selection screen never stays open after a tap.
		finish();
	}
}
