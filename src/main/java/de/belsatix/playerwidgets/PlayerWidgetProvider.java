/*
 * Runs a family of home-screen player widgets: it forwards taps to a playback service of one of
 * the known player apps and redraws every placed widget from the state that service reports. A tap
 * fires a broadcast carrying one of the WIDGET_* actions. onReceive resolves it to a target
 * service and sends that service a startService intent with a "widget" or "button" extra. The
 * service later sends WIDGET_UPDATE with a state Bundle, which flows through updateAllContexts and
 * updateWidgets into update1x1 or updateDefault and on to AppWidgetManager. Shared preferences
 * from WidgetPreferences hold the cross-call state: "activeService" (set on SERVICE_INIT, cleared
 * on stopped or no-file states), the "view" toggle, and the appearance settings.
 */
package de.belsatix.playerwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import de.belsatix.mortplayer.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no instance fields, so everything that must survive between broadcasts goes through the
 * shared preferences; the size-specific provider classes are only referenced by ComponentName in
 * updateAllContexts.
 */
public class PlayerWidgetProvider extends AppWidgetProvider 
{
	/**
	 * Values of the "state" int in an update bundle. The negative codes describe the service
	 * rather than playback. Everything except PLAYING and PAUSED is drawn as idle or stopped, and
	 * only STATE_PLAYING swaps the play icon for pause.
	 */
	public static final int STATE_SERVICE_STOPPED = -1;
	public static final int STATE_SERVICE_INITIALIZING = -2;
	public static final int STATE_NOFILE = 0;
	public static final int STATE_STOPPED = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;

	/**
	 * Broadcast actions used in two places: as the action of each PendingIntent bound to a widget
	 * view, and as the values matched in onReceive; WIDGET_UPDATE is the only one whose extras are
	 * read as a state bundle.
	 */
	public static final String WIDGET_INIT = "de.belsatix.playerwidgets.WIDGET_INIT";
	public static final String WIDGET_INIT_PLAY = "de.belsatix.playerwidgets.WIDGET_INIT_PLAY";
	public static final String WIDGET_SHOW_PLAYER = "de.belsatix.playerwidgets.WIDGET_SHOW_PLAYER";
	public static final String WIDGET_SHOW_POPUP = "de.belsatix.playerwidgets.WIDGET_SHOW_POPUP";
	public static final String WIDGET_PLAY = "de.belsatix.playerwidgets.WIDGET_PLAY";
	public static final String WIDGET_STOP = "de.belsatix.playerwidgets.WIDGET_STOP";
	public static final String WIDGET_STOP_SERVICE = "de.belsatix.playerwidgets.WIDGET_STOP_SERVICE";
	public static final String WIDGET_SETTINGS = "de.belsatix.playerwidgets.WIDGET_SETTINGS";
	public static final String WIDGET_MENU = "de.belsatix.playerwidgets.WIDGET_MENU";
	public static final String WIDGET_REWIND = "de.belsatix.playerwidgets.WIDGET_REWIND";
	public static final String WIDGET_FFWD = "de.belsatix.playerwidgets.WIDGET_FFWD";
	public static final String WIDGET_FOLDER_NEXT = "de.belsatix.playerwidgets.WIDGET_FOLDER_NEXT";
	public static final String WIDGET_TRACK_NEXT = "de.belsatix.playerwidgets.WIDGET_TRACK_NEXT";
	public static final String WIDGET_FOLDER_PREV = "de.belsatix.playerwidgets.WIDGET_FOLDER_PREV";
	public static final String WIDGET_TRACK_PREV = "de.belsatix.playerwidgets.WIDGET_TRACK_PREV";
	public static final String WIDGET_SWITCH_VIEW = "de.belsatix.playerwidgets.WIDGET_SWITCH_VIEW";
	public static final String WIDGET_UPDATE = "de.belsatix.playerwidgets.WIDGET_UPDATE";
	public static final String WIDGET_REFRESH = "de.belsatix.playerwidgets.WIDGET_REFRESH";
	/**
	 * The two 1x1 actions are indirections: onReceive rewrites them into a concrete action chosen
	 * by the "w1x1_init" or "w1x1_action" preference before dispatching.
	 */
	public static final String WIDGET_INIT_1x1 = "de.belsatix.playerwidgets.WIDGET_INIT_1x1";
	public static final String WIDGET_TAP_1x1 = "de.belsatix.playerwidgets.WIDGET_TAP_1x1";
	
	/**
	 * Intent actions of the player services the widgets can drive. The array order sets the order
	 * of getInstalledServices results, so it decides which service is picked when exactly one is
	 * installed. The "activeService" preference stores only the part before ".PlaybackService".
	 */
	public static final String[] services = new String[] {"de.belsatix.folderplayer.PlaybackService", "de.belsatix.audiobookplayer.PlaybackService"};
	
    /**
     * Draws every widget as "service stopped" right away, so a new widget never shows an empty
     * layout, then pings each installed player with widget=check so a running one can reply with
     * WIDGET_UPDATE and its real state.
     */
    @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    	Log.d("MortPlayer Widget", "onUpdate");
        
        synchronized(this)
        {
        	Bundle bundle = new Bundle();
        	
        	bundle.putInt("state", STATE_SERVICE_STOPPED); // service stopped is default -> update widget without ping
        	updateAllContexts(context, bundle);
        	
        	// With no player installed the loop sends nothing and the widgets stay in the stopped
        	// look drawn just above.
        	List<String> foundServices = getInstalledServices(context);
        	for (String service: foundServices)
        	{
	        	// The service is addressed by an implicit intent whose action is the service name
	        	// taken from the services array.
	        	Intent startServiceIntent = new Intent(service);
				startServiceIntent.putExtra("widget", "check");
		       	context.startService(startServiceIntent);
        	}
        }
    }

    /**
     * Turns the stored prefix into a full service action, for example "de.belsatix.folderplayer"
     * becomes "de.belsatix.folderplayer.PlaybackService". A missing or unrecognised value yields
     * null, which callers read as "fall back to the single installed player, if there is just
     * one".
     */
    public String getActiveService(Context context)
    {
        SharedPreferences prefs = WidgetPreferences.getSharedPreferences(context);

        String service = prefs.getString("activeService", null);
        if (service != null && isKnownService(service))
        	service = service + ".PlaybackService";
        else
        	service = null;

        Log.d("MortPlayer Widgets", "active service: " + service);
            
        return service;
    }

    /**
     * Keeps only the entries of services that the package manager can resolve, in array order.
     * Each call queries again, so callers that call it twice do two lookups.
     */
    public static List<String> getInstalledServices(Context context)
    {
    	List<String> result = new ArrayList<String>();
    	for (String service: services)
    		if (isIntentAvailable(context, service))
    		{
    			result.add(service);
    			Log.d("MortPlayer Widget", service + " is installed");
    		}
    	
    	return result;
    }

    /**
     * Matches a bare prefix, not a full action: "de.belsatix.audiobookplayer" returns true, while
     * "de.belsatix.audiobookplayer.PlaybackService" returns false because the suffix would be
     * appended twice. Null returns false.
     */
    private static boolean isKnownService(String name)
    {
    	if (name == null)
    		return false;
    	for (String service: services)
    		if (service.equals(name + ".PlaybackService"))
    			return true;
    	return false;
    }
    
    /**
     * Only delegates; it is called by the explicit ACTION_APPWIDGET_DELETED branch in onReceive
     * with the single id taken from the broadcast.
     */
    @Override public void onDeleted (Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
    }
    
    /**
     * Splits into two paths. SERVICE_INIT from a player registers that player as active. Every
     * other action first resolves the target service, then maps the 1x1 indirections, then runs
     * one if-else chain. Actions that nothing matches go to AppWidgetProvider.onReceive, which
     * dispatches the standard widget broadcasts such as the update that leads to onUpdate.
     */
    @Override public void onReceive(Context context, Intent intent) 
    {
    	String action = intent.getAction();
    	Log.d("MortPlayer Widgets", "onReceive " + action);
		String service;
    	
    	if ("de.belsatix.mortplayer.SERVICE_INIT".equals(action))
    	{
    		SharedPreferences prefs = WidgetPreferences.getSharedPreferences(context);
    		String current = prefs.getString("activeService", null);
    		
    		// Writes only when the reported prefix is one of the known players and differs from
    		// the stored one, so repeated init broadcasts from the same player do not commit
    		// again. The getExtras() result is dereferenced directly here.
    		if (isKnownService(intent.getExtras().getString("service")) && (current == null || !current.equals(intent.getExtras().getString("service"))))
    		{
    			Log.d("MortPlayer Widgets", "set active service: " + intent.getExtras().getString("service"));
    	    	
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putString("activeService", intent.getExtras().getString("service"));
    			editor.commit();
    		}
    	}
    	else
    	{
    		// Resolved once, before any rewriting; null means no active player is recorded, and
    		// several branches then try the single installed player instead.
    		service = getActiveService(context);
    	
	    	// Rewritten before the dispatch chain, so the new action is handled by the ordinary
	    	// branches further down. "player" shows the player, "play" starts playback, and the
	    	// default "init" or any other value becomes WIDGET_INIT.
	    	if (WIDGET_INIT_1x1.equals(action))
	    	{
	
	        	String actionString = WidgetPreferences.getSharedPreferences(context).getString("w1x1_init", "init");
    			
    			if (actionString.equals("player"))
    				action = WIDGET_SHOW_PLAYER;
    			else if (actionString.equals("play"))
    				action = WIDGET_INIT_PLAY;
    			else
    				action = WIDGET_INIT;
	    	}
	    	
	    	// Same pattern for a tap on an active 1x1 widget: "player" and "play" map as above,
	    	// and the default "popup" or any unknown value opens the popup.
	    	if (WIDGET_TAP_1x1.equals(action))
	    	{
	        	String actionString = WidgetPreferences.getSharedPreferences(context).getString("w1x1_action", "popup");
			
    			if (actionString.equals("player"))
    				action = WIDGET_SHOW_PLAYER;
    			else if (actionString.equals("play"))
    				action = WIDGET_PLAY;
    			else
    				action = WIDGET_SHOW_POPUP;
	    	}
	    	
	    	// Handled here instead of by the superclass because the chain ends in super.onReceive
	    	// only for unmatched actions. A broadcast without a valid id is ignored.
	    	if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 
	        {
	        	int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        	if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
	        	{
	        		onDeleted(context, new int[] { appWidgetId });
	        	}
	
	        }
	        else if (WIDGET_PLAY.equals(action)) 
	        {
	        	sendToService(context, service, "widget","play");
	        } 
	        else if (WIDGET_STOP.equals(action)) 
	        {
	        	Log.d("MortPlayer Widget", "stop");
	        	sendToService(context, service, "widget", "stop");
	        } 
	        else if (WIDGET_STOP_SERVICE.equals(action)) 
	        {
	        	// Falls back to the only installed player when none is active. With zero or
	        	// several installed and none active, no service is stopped.
	        	if (service == null && getInstalledServices(context).size() == 1)
	        		service = getInstalledServices(context).get(0);
	        	
	        	if (service != null)
	        	{
		        	Intent stopServiceIntent = new Intent(service);
		        	// Stopped through the application context with an intent built the same way as
		        	// the one used to start it.
		        	context.getApplicationContext().stopService(stopServiceIntent);
	        	}
	        } 
	        else if (WIDGET_REWIND.equals(action)) 
	        {
	        	sendToService(context, service, "button", "rew");
	        } 
	        else if (WIDGET_FFWD.equals(action)) 
	        {
	        	sendToService(context, service, "button", "ffwd");
	        } 
	        else if (WIDGET_TRACK_PREV.equals(action)) 
	        {
	        	sendToService(context, service, "button", "prev");
	        } 
	        else if (WIDGET_TRACK_NEXT.equals(action)) 
	        {
	        	sendToService(context, service, "button", "next");
	        } 
	        else if (WIDGET_FOLDER_PREV.equals(action)) 
	        {
	        	sendToService(context, service, "button", "prevFolder");
	        } 
	        else if (WIDGET_FOLDER_NEXT.equals(action)) 
	        {
	        	sendToService(context, service, "button", "nextFolder");
	        } 
	        else if (WIDGET_SETTINGS.equals(action)) 
	        {
	        	// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
	        	// Activity, and starting an activity from such a context needs a new task.
	        	Intent startActivityIntent = new Intent(context, WidgetPreferences.class);
	        	startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	context.startActivity(startActivityIntent);
	        }
	        else if (WIDGET_SHOW_PLAYER.equals(action)) 
	        {
	        	Log.d("MortPlayer Widgets", "show player");
	        	
	        	// Same single-player fallback as the other branches, so a user with one player
	        	// reaches it directly without a selection screen.
	        	if (service == null && getInstalledServices(context).size() == 1)
	        	{
	        		Log.d("MortPlayer Widgets", "only one player");
	        		service = getInstalledServices(context).get(0);
	        	}

	        	if (service != null)
	        	{
	        		Log.d("MortPlayer Widgets", "player running or only one player");
	        		// The activity action is derived from the service action by name, for example
	        		// "de.belsatix.folderplayer.PlaybackService" becomes
	        		// "de.belsatix.folderplayer.MainPlayer".
	        		Intent startActivityIntent = new Intent(service.replace("PlaybackService", "MainPlayer"));
		        	startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	context.startActivity(startActivityIntent);
	        	}
	        	else
	        	{
	        		// Reached only when no player is active and the installed count is not exactly
	        		// one, because a count of one was already taken by the fallback above: several
	        		// players open the selection screen with runPlayer set, and none opens the
	        		// no-player screen.
	        		int numPlayers = getInstalledServices(context).size();
	        		
	        		if (numPlayers > 1)
	        		{
    	        		Log.d("MortPlayer Widgets", "run player selection");
	        			
	        			Intent startActivityIntent = new Intent("de.belsatix.playerwidgets.PlayerSelection");
	        			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			startActivityIntent.putExtra("runPlayer", true);
	        			context.startActivity(startActivityIntent);
	        		}
	        		else if (numPlayers == 0)
	        		{
	        			Intent startActivityIntent = new Intent("de.belsatix.playerwidgets.NoPlayer");
	        			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			context.startActivity(startActivityIntent);
	        		}
	        	}
	        }
	        else if (WIDGET_MENU.equals(action) || WIDGET_SHOW_POPUP.equals(action)) 
	        {
	        	if (service == null && getInstalledServices(context).size() == 1)
	        		service = getInstalledServices(context).get(0);

	        	if (service != null)
	        	{
	        		Intent startActivityIntent;
		        	
		        	// The popup action opens the player's "notification.info" activity every time.
		        	// The menu action opens it too, unless "noRemote" is true, in which case it
		        	// opens MainPlayer.
		        	if (WIDGET_SHOW_POPUP.equals(action) || !WidgetPreferences.getSharedPreferences(context).getBoolean("noRemote", false))
		        		startActivityIntent = new Intent(service.replace("PlaybackService", "notification.info"));
		        	else
		        		startActivityIntent = new Intent(service.replace("PlaybackService", "MainPlayer"));
		        	
		        	startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	context.startActivity(startActivityIntent);
	        	}
	        }
	        else if(WIDGET_UPDATE.equals(action))
			{
				// The broadcast's own extras are the state bundle. If they are missing, the null
				// bundle is drawn as "service stopped" and also clears the active service.
				updateAllContexts(context,intent.getExtras());
	        }
	        else if (WIDGET_SWITCH_VIEW.equals(action)) 
	        {
	        	Log.d("MortPlayer Widget", "switch view");
	        	SharedPreferences prefs = WidgetPreferences.getSharedPreferences(context);
	        	SharedPreferences.Editor editor = prefs.edit();
	        	// Flips between the info view (0) and the button view (1): 0 becomes 1 and 1
	        	// becomes 0. Nothing is redrawn here; the check ping makes the service send a
	        	// fresh update, and that update redraws the widget with the new view.
	        	editor.putInt("view", (prefs.getInt("view", 0) + 1) % 2);
	        	editor.commit();

	        	sendToService(context, service, "widget", "check");
	        } 
	        else if (WIDGET_INIT.equals(action) || WIDGET_INIT_PLAY.equals(action)) 
	        {
	        	Log.d("MortPlayer Widget", "init");
	        	SharedPreferences prefs = WidgetPreferences.getSharedPreferences(context);

	        	int numPlayers = getInstalledServices(context).size();
	        	
	        	if (numPlayers > 1)
	        	{
	        		Intent startActivityIntent = new Intent("de.belsatix.playerwidgets.PlayerSelection");
	    			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			
	    			// Autoplay is requested only for WIDGET_INIT_PLAY and only while
	    			// "widget_playOnCover" is true, which it is by default; the selection screen
	    			// receives it as an extra.
	    			if (WIDGET_INIT_PLAY.equals(action) && prefs.getBoolean("widget_playOnCover", true))
		        	{
		        		Log.d("MortPlayer Widget", "autoplay");
		    			startActivityIntent.putExtra("autoplay", true);
		        	}
	    			
	    			context.startActivity(startActivityIntent);
	        	}
	        	else if (numPlayers == 0)
	        	{
	        		Intent startActivityIntent = new Intent("de.belsatix.playerwidgets.NoPlayer");
	    			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			context.startActivity(startActivityIntent);
	        	}
	        	else
	        	{
	        		// Exactly one player is installed here, so index 0 is that player.
	        		service = getInstalledServices(context).get(0);

	        		if (WIDGET_INIT_PLAY.equals(action) && prefs.getBoolean("widget_playOnCover", true))
		        	{
		        		Log.d("MortPlayer Widget", "autoplay");
		        		sendToService(context, service, "widget", "play");
		        	}
		        	else
		        	{
			        	sendToService(context, service, "widget", "init");
		        	}
	        	}
	        }
	        else if (WIDGET_REFRESH.equals(action)) 
	        {
	        	Log.d("MortPlayer Widget", "refresh");
	        	// Only asks the service to report its state; the widget changes when the resulting
	        	// WIDGET_UPDATE arrives.
	        	sendToService(context, service, "widget", "check");
	        }
	        else
	        {
	        	// Covers the standard AppWidgetManager broadcasts and any unrecognised action.
	        	super.onReceive(context, intent);
	        }
    	}
    }

    /**
     * Puts a single extra on the service intent: type is the key ("widget" or "button") and action
     * is the value, for example "button" with "next". A null service with zero or several
     * installed players drops the command without any feedback.
     */
    private void sendToService(Context context, String service, String type, String action)
    {
    	Log.d("MortPlayer Widget", "send " + type + "/" + action + " to " + service);
    	
    	if (service == null && getInstalledServices(context).size() == 1)
    		service = getInstalledServices(context).get(0);

    	if (service != null)
    	{
    		Intent startServiceIntent = new Intent(service);
	    	startServiceIntent.putExtra(type, action);
	    	// Started through the application context, as in the stop branch.
	    	context.getApplicationContext().startService(startServiceIntent);
    	}
    }
    
    /**
     * Builds one RemoteViews for the layout res, fills it from the bundle and preferences, and
     * pushes the same views to every id in appWidgetIds, so all widgets of one size look
     * identical. The filled views are also returned to the caller.
     */
    public RemoteViews updateWidgets(Context context, int res, int[] appWidgetIds, Bundle bundle)
    {
        // Update each of the widgets with the remote adapter
    	RemoteViews updateViews = new RemoteViews(context.getPackageName(), res);
        if (bundle != null)
        	Log.d("MortPlayer Widget", "update widgets, state: " + bundle.getInt("state"));
        else
        	Log.d("MortPlayer Widget", "update widgets, no bundle");
    	SharedPreferences prefs = WidgetPreferences.getSharedPreferences(context);

    	// A null bundle, no file or service stopped means the player is no longer usable, so the
    	// active service is forgotten and later commands fall back to the single installed player
    	// or the selection screen. The initializing state keeps it.
    	if (bundle == null || bundle.getInt("state") == STATE_NOFILE || bundle.getInt("state") == STATE_SERVICE_STOPPED)
    	{
    		// remove old active service
	        String service = prefs.getString("activeService", null);
	        if (service != null)
	        {
	        	Log.d("MortPlayer Widgets", "service stopped, remove active service");
	
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putString("activeService", null);
	        	editor.commit();
	        }
    	}

    	// The 1x1 layout has its own reduced set of views and is filled separately; all other
    	// layouts share updateDefault.
    	if (res == R.layout.widget_1x1)
    	{
    		update1x1(context, bundle, updateViews, prefs);
    	}
    	else
    	{
    		updateDefault(context, res, bundle, updateViews, prefs);
    	}    	

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);	        
        return updateViews;
    }

	/**
	 * Fills the 2x2, 4x1 and 4x2 layouts. It first applies the appearance settings (background
	 * style and text colour), then takes one of two branches: the idle branch for null, no-file,
	 * stopped and initializing states, or the active branch for a loaded track.
	 */
	private void updateDefault(Context context, int res, Bundle bundle, RemoteViews updateViews, SharedPreferences prefs)
	{
		PendingIntent preferencesPendingIntent;
		// The variable is reused: it holds the settings intent once this step is done.
		preferencesPendingIntent = createControlPendingIntent(context, WIDGET_SWITCH_VIEW);
		updateViews.setOnClickPendingIntent(R.id.switchView, preferencesPendingIntent);
		preferencesPendingIntent = createControlPendingIntent(context, WIDGET_SETTINGS);
		updateViews.setOnClickPendingIntent(R.id.preferences, preferencesPendingIntent);

		String icon = prefs.getString("buttonImages","white");
		String viewPrefix = "";
		
		// Prefix for per-size preference keys, for example "w2x2_toggleButton" or "w4x1_tapInfo".
		// Any other layout keeps the empty prefix and reads the unprefixed keys.
		if (res == R.layout.widget_2x2)
			viewPrefix = "w2x2_";
		else if (res == R.layout.widget_4x1)
			viewPrefix = "w4x1_";
		else if (res == R.layout.widget_4x2)
			viewPrefix = "w4x2_";
		
		String backgroundPref = prefs.getString("background", "default");
		// Build.VERSION.SDK is the API level as a string, so it is parsed before being compared
		// with VERSION_CODES.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		// "default" picks a style by platform level: Honeycomb or newer gets holo, Eclair or newer
		// gets android2x, and older ones get dark.
		if (backgroundPref.equals("default")) 
		{
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
				backgroundPref = "holo";
			else if (sdkVersion >= Build.VERSION_CODES.ECLAIR)
				backgroundPref = "android2x";
			else
				backgroundPref = "dark";
		}
		
		// The android2x styles are upgraded on Honeycomb or newer even when chosen explicitly; for
		// example "android2x_white" on API 11 becomes "holo_white".
		if (backgroundPref.equals("android2x") && sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
			backgroundPref = "holo";

		if (backgroundPref.equals("android2x_white") && sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
			backgroundPref = "holo_white";
		
		// White text by default; the two white background styles switch the default to black, and
		// a stored "textColor" overrides either.
		int defaultColor = Color.WHITE;
		
		// The layout has an unpadded "background" view and a "backgroundPadded" view. Each style
		// shows at most one of them; a style not listed here changes neither.
		if (backgroundPref.equals("none"))
		{
    		updateViews.setViewVisibility(R.id.background, View.GONE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.GONE);
		}
		else if (backgroundPref.equals("widget"))
		{
			updateViews.setImageViewResource(R.id.backgroundPadded, R.drawable.widget_back);
    		updateViews.setViewVisibility(R.id.background, View.GONE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.VISIBLE);
		}
		else if (backgroundPref.equals("square"))
		{
			updateViews.setImageViewResource(R.id.backgroundPadded, R.drawable.area_back_square);
    		updateViews.setViewVisibility(R.id.background, View.GONE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.VISIBLE);
		}
		else if (backgroundPref.equals("dark"))
		{
			updateViews.setImageViewResource(R.id.backgroundPadded, R.drawable.area_back_dark);
    		updateViews.setViewVisibility(R.id.background, View.GONE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.VISIBLE);
		}
		else if (backgroundPref.equals("android2x"))
		{
			updateViews.setImageViewResource(R.id.background, R.drawable.appwidget_dark_bg);
    		updateViews.setViewVisibility(R.id.background, View.VISIBLE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.GONE);
		}
		else if (backgroundPref.equals("android2x_white"))
		{
			updateViews.setImageViewResource(R.id.background, R.drawable.appwidget_bg);
    		updateViews.setViewVisibility(R.id.background, View.VISIBLE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.GONE);
    		defaultColor = Color.BLACK;
		}
		else if (backgroundPref.equals("holo"))
		{
			updateViews.setImageViewResource(R.id.backgroundPadded, R.drawable.appwidget_holo_dark_bg);
    		updateViews.setViewVisibility(R.id.background, View.GONE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.VISIBLE);
		}
		else if (backgroundPref.equals("holo_white"))
		{
			updateViews.setImageViewResource(R.id.backgroundPadded, R.drawable.appwidget_holo_bg);
    		updateViews.setViewVisibility(R.id.background, View.GONE);
    		updateViews.setViewVisibility(R.id.backgroundPadded, View.VISIBLE);
    		defaultColor = Color.BLACK;
		}
		
		int textColor = prefs.getInt("textColor", defaultColor);
		updateViews.setTextColor(R.id.trackTitle, textColor);
		updateViews.setTextColor(R.id.trackTitle2, textColor);
		updateViews.setTextColor(R.id.trackAlbum, textColor);
		updateViews.setTextColor(R.id.trackArtist, textColor);
		updateViews.setTextColor(R.id.trackArtist2, textColor);

		String showCover = prefs.getString("showCover", "always");
    	boolean showPlayOnCover = prefs.getBoolean("showPlayOnCover", true);

		// Idle branch. The view is reset to 0 so that when playback starts again the info view is
		// shown first rather than the button panel.
		if (bundle == null || bundle.getInt("state") == STATE_NOFILE || bundle.getInt("state") == STATE_SERVICE_STOPPED || bundle.getInt("state") == STATE_SERVICE_INITIALIZING)
		{
	    	SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("view", 0);
			editor.commit();
			
			// Every layout except 4x2 has the info/button toggle; while idle it is forced to the
			// info view and the toggle and user buttons are hidden.
			if (res != R.layout.widget_4x2)
			{
				updateViews.setViewVisibility(R.id.infoView, View.VISIBLE);
				updateViews.setViewVisibility(R.id.buttonView, View.GONE);
				updateViews.setViewVisibility(R.id.switchView, View.GONE);
				updateViews.setViewVisibility(R.id.userBtn1, View.GONE);
				updateViews.setViewVisibility(R.id.userBtn2, View.GONE);
			}

			// Only the 2x2 layout keeps its artist and album lines while idle.
			if (res != R.layout.widget_2x2)
			{
				updateViews.setViewVisibility(R.id.trackArtist, View.GONE);
				updateViews.setViewVisibility(R.id.trackAlbum, View.GONE);
			}

			boolean showCoverArea = showCover.equals("always");
	    	boolean showPlayOnMain = prefs.getBoolean("showPlayOnInitScreen", false);
	    	// The -1 check is STATE_SERVICE_STOPPED, so "hideUnitialized" hides the whole widget
	    	// only for a null bundle or a stopped service, not for no-file or initializing states.
	    	boolean hideUnint = prefs.getBoolean("hideUnitialized", false) && (bundle == null || bundle.getInt("state") == -1);

			updateViews.setViewVisibility(R.id.widget, hideUnint?View.GONE:View.VISIBLE);
			
	    	// Stopped service: cover and play taps send WIDGET_INIT_PLAY, which may autoplay,
	    	// while taps on the text areas send WIDGET_INIT.
	    	if (bundle == null || bundle.getInt("state") == STATE_SERVICE_STOPPED)
	    	{
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.service_not_bound));
		        updateViews.setTextViewText(R.id.trackTitle2, context.getString(R.string.service_not_bound));
				PendingIntent startPlayingPendingIntent = createControlPendingIntent(context, WIDGET_INIT_PLAY);
				updateViews.setOnClickPendingIntent(R.id.coverImage, startPlayingPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.play, startPlayingPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.playMain, startPlayingPendingIntent);
				
				startPlayingPendingIntent = createControlPendingIntent(context, WIDGET_INIT);
				updateViews.setOnClickPendingIntent(R.id.infoView, startPlayingPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.buttonView, startPlayingPendingIntent);

				// "white" selects the plain drawables; any other "buttonImages" value selects the
				// _inv set.
				if (icon.equals("white"))
				{
					updateViews.setImageViewResource(R.id.playTrans, R.drawable.play_trans);
					updateViews.setImageViewResource(R.id.play, R.drawable.play);
					updateViews.setImageViewResource(R.id.playMain, R.drawable.play);
				}
				else
				{
					updateViews.setImageViewResource(R.id.playTrans, R.drawable.play_trans_inv);
					updateViews.setImageViewResource(R.id.play, R.drawable.play_inv);
					updateViews.setImageViewResource(R.id.playMain, R.drawable.play_inv);
				}

				// In the idle branch only "always" counts as showing the cover. For example, with
				// showCover "exists" and "showPlayOnInitScreen" true, the cover area is hidden and
				// the separate playMain button appears.
				updateViews.setViewVisibility(R.id.playMain, !showCoverArea && showPlayOnMain ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverArea, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverImage, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.playTrans, showCoverArea && showPlayOnCover ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.play, View.VISIBLE);
	    	}
	    	else if (bundle.getInt("state") == STATE_SERVICE_INITIALIZING)
	    	{
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.service_initializing));
		        updateViews.setTextViewText(R.id.trackTitle2, context.getString(R.string.service_initializing));
				PendingIntent refreshServicePendingIntent = createControlPendingIntent(context, WIDGET_REFRESH);
				updateViews.setOnClickPendingIntent(R.id.coverImage, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.infoView, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.buttonView, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.playMain, refreshServicePendingIntent);

				updateViews.setViewVisibility(R.id.playMain, !showCoverArea && showPlayOnMain ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverArea, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverImage, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.playTrans, View.GONE);
				updateViews.setViewVisibility(R.id.play, View.GONE);
	    	}
	    	else if (bundle.getInt("state") == STATE_NOFILE)
	    	{
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.service_no_songs));
		        updateViews.setTextViewText(R.id.trackTitle2, context.getString(R.string.service_no_songs));
				PendingIntent refreshServicePendingIntent = createControlPendingIntent(context, WIDGET_REFRESH);
				updateViews.setOnClickPendingIntent(R.id.coverImage, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.infoView, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.buttonView, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.playMain, refreshServicePendingIntent);

				updateViews.setViewVisibility(R.id.playMain, !showCoverArea && showPlayOnMain ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverArea, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverImage, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.playTrans, View.GONE);
				updateViews.setViewVisibility(R.id.play, View.GONE);
	    	}
	    	else
	    	{
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.service_no_songs));
		        updateViews.setTextViewText(R.id.trackTitle2, context.getString(R.string.service_no_songs));
				PendingIntent refreshServicePendingIntent = createControlPendingIntent(context, WIDGET_REFRESH);
				updateViews.setOnClickPendingIntent(R.id.coverImage, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.infoView, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.buttonView, refreshServicePendingIntent);
				updateViews.setOnClickPendingIntent(R.id.playMain, refreshServicePendingIntent);

				updateViews.setViewVisibility(R.id.playMain, !showCoverArea && showPlayOnMain ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverArea, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.coverImage, showCoverArea ? View.VISIBLE : View.GONE);
				updateViews.setViewVisibility(R.id.playTrans, View.GONE);
				updateViews.setViewVisibility(R.id.play, View.GONE);
	    	}

	        // The text and cover are cleared so nothing from the last track remains, and all
	        // transport controls are hidden.
	        updateViews.setTextViewText(R.id.trackAlbum, "");
	        updateViews.setTextViewText(R.id.trackArtist, "");
	        updateViews.setTextViewText(R.id.trackArtist2, "");
			setDefaultCover(updateViews, prefs);
			
			updateViews.setViewVisibility(R.id.trackNext, View.GONE);
			updateViews.setViewVisibility(R.id.folderNext, View.GONE);
			updateViews.setViewVisibility(R.id.trackPrev, View.GONE);
			updateViews.setViewVisibility(R.id.folderPrev, View.GONE);
			updateViews.setViewVisibility(R.id.rewind, View.GONE);
			updateViews.setViewVisibility(R.id.ffwd, View.GONE);
			updateViews.setViewVisibility(R.id.stop, View.GONE);
			if (res == R.layout.widget_4x2)
				updateViews.setViewVisibility(R.id.buttons2, View.GONE);
		}
		else
		{
			// Active branch. The stored view chooses the panel: 0 shows the info view with a right
			// arrow, and 1 shows the button view with a left arrow.
			if (res != R.layout.widget_4x2)
			{
				int view = prefs.getInt("view", 0);

				Log.d("MortPlayer Widget", "view = " + view);
				
		        updateViews.setViewVisibility(R.id.infoView, view == 0 ? View.VISIBLE : View.GONE);
		        updateViews.setViewVisibility(R.id.buttonView, view == 1 ? View.VISIBLE : View.GONE);
		        updateViews.setImageViewResource(R.id.switchView, view == 0 ? R.drawable.arrow_right : R.drawable.arrow_left);
		    
				// The arrow itself can be hidden per size with "<prefix>toggleButton", which
				// defaults to shown.
				if (prefs.getBoolean(viewPrefix + "toggleButton", true))
					updateViews.setViewVisibility(R.id.switchView, View.VISIBLE);
				else
					updateViews.setViewVisibility(R.id.switchView, View.GONE);
			}
			
			updateViews.setViewVisibility(R.id.trackArtist, View.VISIBLE);
			updateViews.setViewVisibility(R.id.trackAlbum, View.VISIBLE);
			
	        updateViews.setTextViewText(R.id.trackTitle, bundle.getString("trackTitle"));
	        updateViews.setTextViewText(R.id.trackTitle2, bundle.getString("trackTitle"));
	        updateViews.setTextViewText(R.id.trackAlbum, bundle.getString("trackAlbum"));
	        updateViews.setTextViewText(R.id.trackArtist, bundle.getString("trackArtist"));
	        updateViews.setTextViewText(R.id.trackArtist2, bundle.getString("trackArtist"));

			if (icon.equals("white"))
			{
				// The same play control shows pause while playing; its broadcast is WIDGET_PLAY in
				// either case, so the service decides whether to pause or resume.
				updateViews.setImageViewResource(R.id.play, bundle.getInt("state") == STATE_PLAYING?R.drawable.pause:R.drawable.play);
				updateViews.setImageViewResource(R.id.playTrans, bundle.getInt("state") == STATE_PLAYING?R.drawable.pause_trans:R.drawable.play_trans);
			}
			else
			{
				updateViews.setImageViewResource(R.id.play, bundle.getInt("state") == STATE_PLAYING?R.drawable.pause_inv:R.drawable.play_inv);
				updateViews.setImageViewResource(R.id.playTrans, bundle.getInt("state") == STATE_PLAYING?R.drawable.pause_trans_inv:R.drawable.play_trans_inv);
			}

			updateViews.setViewVisibility(R.id.play, View.VISIBLE);
			updateViews.setViewVisibility(R.id.playTrans, View.VISIBLE);

			// Set when the cover falls back to the built-in drawable; the "exists" cover mode
			// reads it below.
			boolean defaultCover = false;
			try
			{
				String cover = bundle.getString("cover");
				
				Log.d("MortPlayer Widgets", "Cover: " + cover);
				
				// Cover sources in order: an existing file path decoded at a square size; if that
				// decode fails and "folderPath" is present, a folder cover found by CoverReader; a
				// value ending in ".int", read as a library id; otherwise the default cover.
				if (cover != null && cover.length() > 0 && new File(cover).exists())
				{
					// 150 dp converted to pixels for the current screen; for example, a density
					// factor of 2.0 gives 300 px.
					int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0f, context.getResources().getDisplayMetrics());
					Bitmap bitmap = BitmapUtil.loadResizedBitmap(cover, px, px, true);

					Log.d("MortPlayer Widgets", "Bitmap: " + bitmap);
					
					if (bitmap == null && bundle.containsKey("folderPath"))
					{
						String folderCover = CoverReader.getCoverForPath(bundle.getString("folderPath"), bundle.getString("fileName"));
	
						if (folderCover != null)
							bitmap = BitmapUtil.loadResizedBitmap(folderCover, px, px, true);
					}	
			
					if (bitmap != null)
						updateViews.setImageViewBitmap(R.id.coverImage, bitmap);
					else
					{
						setDefaultCover(updateViews, prefs);
						defaultCover = true;
					}
				}
				else if (cover != null && cover.endsWith(".int"))
				{					
					// The id is everything before the first dot; for example "42.int" gives 42. A
					// value that does not parse throws, and the catch below shows the default
					// cover.
					long id = Long.parseLong(cover.substring(0, cover.indexOf('.')));
					
					Bitmap original = CoverReader.getBitmapFromLibrary(context, id);
					
					if (original != null)
					{
						int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0f, context.getResources().getDisplayMetrics());
						Bitmap bitmap = Bitmap.createScaledBitmap(original, px, px, false);
						// createScaledBitmap can return the same instance when no scaling is
						// needed, so the source is recycled only when a new bitmap was made; this
						// keeps the bitmap handed to the views from being recycled.
						if (bitmap != original)
							original.recycle();
				        
						updateViews.setImageViewBitmap(R.id.coverImage, bitmap);
					}
					else
					{
						setDefaultCover(updateViews, prefs);
						defaultCover = true;
					}
				}
				else
				{
					setDefaultCover(updateViews, prefs);
					defaultCover = true;
				}
			}
			catch (Exception e)
			{
				Log.e("MortPlayer Widget", "Error setting cover", e);
				setDefaultCover(updateViews, prefs);
				defaultCover = true;
			}
			
			updateViews.setOnClickPendingIntent(R.id.playMain, preferencesPendingIntent);

			// "always" and "initialized" always show the cover area in this branch, while "exists"
			// shows it only for a real cover. For example, "exists" with the default cover hides
			// the area, and playMain appears instead if enabled.
			boolean showCoverArea = showCover.equals("always") || (showCover.equals("exists") && !defaultCover) || showCover.equals("initialized");
	    	// The 4x2 layout shows playMain whenever the cover area is hidden, whatever the
	    	// preference says.
	    	boolean showPlayOnMain = prefs.getBoolean("showPlayOnMainScreen", true) || (res == R.layout.widget_4x2);
			
			updateViews.setViewVisibility(R.id.playMain, !showCoverArea && showPlayOnMain ? View.VISIBLE : View.GONE);
			updateViews.setViewVisibility(R.id.coverArea, showCoverArea ? View.VISIBLE : View.GONE);
			updateViews.setViewVisibility(R.id.coverImage, showCoverArea ? View.VISIBLE : View.GONE);
			updateViews.setViewVisibility(R.id.playTrans, showCoverArea && showPlayOnCover ? View.VISIBLE : View.GONE);

			PendingIntent playPendingIntent;
			// What a tap on the text areas does is set per size through "<prefix>tapInfo":
			// "player", "toggleView", "play", or the default popup for any other value.
			String infoBtn = prefs.getString(viewPrefix + "tapInfo", "popup");
			if ("player".equals(infoBtn))
		        playPendingIntent = createControlPendingIntent(context, WIDGET_SHOW_PLAYER);
	        else if ("toggleView".equals(infoBtn))
	        	playPendingIntent = createControlPendingIntent(context, WIDGET_SWITCH_VIEW);
	        else if ("play".equals(infoBtn))
		        playPendingIntent = createControlPendingIntent(context, WIDGET_PLAY);
			else
		        playPendingIntent = createControlPendingIntent(context, WIDGET_SHOW_POPUP);

			updateViews.setOnClickPendingIntent(R.id.infoView, playPendingIntent);
	        updateViews.setOnClickPendingIntent(R.id.buttonView, playPendingIntent);

			// While playing or paused the stop control stops playback. In any other state it shows
			// the platform close icon and stops the whole service instead.
			if (bundle.getInt("state") == STATE_PLAYING || bundle.getInt("state") == STATE_PAUSED)
	        {
				updateViews.setOnClickPendingIntent(R.id.stop, createControlPendingIntent(context, WIDGET_STOP));
				if (icon.equals("white"))
					updateViews.setImageViewResource(R.id.stop, R.drawable.stop);
				else
					updateViews.setImageViewResource(R.id.stop, R.drawable.stop_inv);

				updateViews.setViewVisibility(R.id.stop, View.VISIBLE);
			}
			else
			{
				updateViews.setOnClickPendingIntent(R.id.stop, createControlPendingIntent(context, WIDGET_STOP_SERVICE));
				updateViews.setImageViewResource(R.id.stop, android.R.drawable.ic_menu_close_clear_cancel);
				updateViews.setViewVisibility(R.id.stop, View.VISIBLE);
			}
			
			if (res == R.layout.widget_4x2)
			{
				updateViews.setViewVisibility(R.id.buttons2, View.VISIBLE);
			}
			
			if (icon.equals("white"))
			{
				updateViews.setImageViewResource(R.id.rewind, R.drawable.rewind);
				updateViews.setImageViewResource(R.id.ffwd, R.drawable.ffwd);
				updateViews.setImageViewResource(R.id.trackPrev, R.drawable.track_prev);
				updateViews.setImageViewResource(R.id.trackNext, R.drawable.track_next);
				updateViews.setImageViewResource(R.id.folderPrev, R.drawable.folder_prev);
				updateViews.setImageViewResource(R.id.folderNext, R.drawable.folder_next);
			}
			else
			{
				updateViews.setImageViewResource(R.id.rewind, R.drawable.rewind_inv);
				updateViews.setImageViewResource(R.id.ffwd, R.drawable.ffwd_inv);
				updateViews.setImageViewResource(R.id.trackPrev, R.drawable.track_prev_inv);
				updateViews.setImageViewResource(R.id.trackNext, R.drawable.track_next_inv);
				updateViews.setImageViewResource(R.id.folderPrev, R.drawable.folder_prev_inv);
				updateViews.setImageViewResource(R.id.folderNext, R.drawable.folder_next_inv);				
			}
			
			updateViews.setViewVisibility(R.id.rewind, View.VISIBLE);
			updateViews.setOnClickPendingIntent(R.id.rewind, createControlPendingIntent(context, WIDGET_REWIND));
			updateViews.setViewVisibility(R.id.ffwd, View.VISIBLE);
			updateViews.setOnClickPendingIntent(R.id.ffwd, createControlPendingIntent(context, WIDGET_FFWD));
			updateViews.setViewVisibility(R.id.trackPrev, View.VISIBLE);
			updateViews.setOnClickPendingIntent(R.id.trackPrev, createControlPendingIntent(context, WIDGET_TRACK_PREV));
			updateViews.setViewVisibility(R.id.trackNext, View.VISIBLE);
			updateViews.setOnClickPendingIntent(R.id.trackNext, createControlPendingIntent(context, WIDGET_TRACK_NEXT));
			updateViews.setViewVisibility(R.id.folderPrev, View.VISIBLE);
			updateViews.setOnClickPendingIntent(R.id.folderPrev, createControlPendingIntent(context, WIDGET_FOLDER_PREV));
			updateViews.setViewVisibility(R.id.folderNext, View.VISIBLE);
			updateViews.setOnClickPendingIntent(R.id.folderNext, createControlPendingIntent(context, WIDGET_FOLDER_NEXT));

	        // Bound last, so these play bindings replace any earlier click intent on playMain and
	        // coverImage.
	        playPendingIntent = createControlPendingIntent(context, WIDGET_PLAY);
			updateViews.setOnClickPendingIntent(R.id.coverImage, playPendingIntent);
	        updateViews.setOnClickPendingIntent(R.id.playTrans, playPendingIntent);
	        updateViews.setOnClickPendingIntent(R.id.play, playPendingIntent);
	        updateViews.setOnClickPendingIntent(R.id.playMain, playPendingIntent);
	        
	        // user buttons
	        if (res != R.layout.widget_4x2)
	        {
	        	int view = prefs.getInt("view", 0);
		        if (view == 0)
		        {
		        	updateButton(context, updateViews, R.id.userBtn1, prefs.getString(viewPrefix + "button1", "none"), bundle.getInt("state"));
		        	updateButton(context, updateViews, R.id.userBtn2, prefs.getString(viewPrefix + "button2", "none"), bundle.getInt("state"));
		        }
		        else
		        {
		        	updateViews.setViewVisibility(R.id.userBtn1, View.GONE);
		        	updateViews.setViewVisibility(R.id.userBtn2, View.GONE);
		        }
	        }
		}
	}

	/**
	 * The "cover" preference picks the fallback image: "questionmark" (the default), "android", or
	 * any other value for the third drawable.
	 */
	private void setDefaultCover(RemoteViews updateViews, SharedPreferences prefs)
	{
		if (prefs.getString("cover", "questionmark").equals("questionmark"))
			updateViews.setImageViewResource(R.id.coverImage, R.drawable.nocover_widget_qm);
		else if (prefs.getString("cover", "questionmark").equals("android"))
			updateViews.setImageViewResource(R.id.coverImage, R.drawable.nocover_widget_android);
		else
			updateViews.setImageViewResource(R.id.coverImage, R.drawable.nocover_widget_morty);
	}
	
	/**
	 * Maps a button preference value to an icon and a control action. "none" or any unknown value
	 * hides the button. These icons come from the plain drawable set whatever "buttonImages" says.
	 */
	private void updateButton(Context context, RemoteViews updateViews, int buttonId, String buttonValue, int state)
	{
		if ("play".equals(buttonValue))
		{
			updateViews.setImageViewResource(buttonId, state == STATE_PLAYING?R.drawable.pause:R.drawable.play);
	        PendingIntent playPendingIntent = createControlPendingIntent(context, WIDGET_PLAY);
			updateViews.setOnClickPendingIntent(buttonId, playPendingIntent);
			updateViews.setViewVisibility(buttonId, View.VISIBLE);
		}
		else if ("stop".equals(buttonValue))
		{
			// Same rule as the main stop control: stop playback while playing or paused, otherwise
			// stop the service with the platform close icon.
			if (state == STATE_PLAYING || state == STATE_PAUSED)
	        {
				PendingIntent stopPendingIntent = createControlPendingIntent(context, WIDGET_STOP);
				updateViews.setOnClickPendingIntent(buttonId, stopPendingIntent);
				updateViews.setImageViewResource(buttonId, R.drawable.stop);
			}
			else
			{
				PendingIntent stopPendingIntent = createControlPendingIntent(context, WIDGET_STOP_SERVICE);
				updateViews.setOnClickPendingIntent(buttonId, stopPendingIntent);
				updateViews.setImageViewResource(buttonId, android.R.drawable.ic_menu_close_clear_cancel);
			}
			updateViews.setViewVisibility(buttonId, View.VISIBLE);
		}
		else if ("prevTrack".equals(buttonValue))
		{
			updateViews.setImageViewResource(buttonId, R.drawable.track_prev);
	        PendingIntent pendingIntent = createControlPendingIntent(context, WIDGET_TRACK_PREV);
			updateViews.setOnClickPendingIntent(buttonId, pendingIntent);
			updateViews.setViewVisibility(buttonId, View.VISIBLE);
		}
		else if ("nextTrack".equals(buttonValue))
		{
			updateViews.setImageViewResource(buttonId, R.drawable.track_next);
	        PendingIntent pendingIntent = createControlPendingIntent(context, WIDGET_TRACK_NEXT);
			updateViews.setOnClickPendingIntent(buttonId, pendingIntent);
			updateViews.setViewVisibility(buttonId, View.VISIBLE);

		}
		else if ("prevFolder".equals(buttonValue))
		{
			updateViews.setImageViewResource(buttonId, R.drawable.folder_prev);
	        PendingIntent pendingIntent = createControlPendingIntent(context, WIDGET_FOLDER_PREV);
			updateViews.setOnClickPendingIntent(buttonId, pendingIntent);
			updateViews.setViewVisibility(buttonId, View.VISIBLE);

		}
		else if ("nextFolder".equals(buttonValue))
		{
			updateViews.setImageViewResource(buttonId, R.drawable.folder_next);
	        PendingIntent pendingIntent = createControlPendingIntent(context, WIDGET_FOLDER_NEXT);
			updateViews.setOnClickPendingIntent(buttonId, pendingIntent);
			updateViews.setViewVisibility(buttonId, View.VISIBLE);
		}
		else if ("rewind".equals(buttonValue))
		{
			updateViews.setImageViewResource(buttonId, R.drawable.rewind);
	        PendingIntent pendingIntent = createControlPendingIntent(context, WIDGET_REWIND);
			updateViews.setOnClickPendingIntent(buttonId, pendingIntent);
			updateViews.setViewVisibility(buttonId, View.VISIBLE);

		}
		else if ("ffwd".equals(buttonValue))
		{
			updateViews.setImageViewResource(buttonId, R.drawable.ffwd);
	        PendingIntent pendingIntent = createControlPendingIntent(context, WIDGET_FFWD);
			updateViews.setOnClickPendingIntent(buttonId, pendingIntent);
			updateViews.setViewVisibility(buttonId, View.VISIBLE);
		}
		else
		{
			updateViews.setViewVisibility(buttonId, View.GONE);
		}
	}
	
	/**
	 * The 1x1 widget shows only a title and an image. When idle it shows the player icon: taps run
	 * the configured init action if the service is stopped, and request a refresh otherwise. When
	 * active it shows the track title and cover, and taps run the configured WIDGET_TAP_1x1
	 * action.
	 */
	private void update1x1(Context context, Bundle bundle, RemoteViews updateViews, SharedPreferences prefs)
	{
		PendingIntent pendingIntent;
		
		if (bundle == null || bundle.getInt("state") == STATE_NOFILE || bundle.getInt("state") == STATE_SERVICE_STOPPED || bundle.getInt("state") == STATE_SERVICE_INITIALIZING)
		{
	    	if (bundle == null || bundle.getInt("state") == STATE_SERVICE_STOPPED)
	    	{
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.app_icon_title));
				pendingIntent = createControlPendingIntent(context, WIDGET_INIT_1x1);
				updateViews.setOnClickPendingIntent(R.id.coverImage, pendingIntent);
				updateViews.setOnClickPendingIntent(R.id.trackTitle, pendingIntent);
				updateViews.setOnClickPendingIntent(R.id.background, pendingIntent);
	    	}
	    	else if (bundle.getInt("state") == STATE_SERVICE_INITIALIZING)
	    	{
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.service_initializing));
				pendingIntent = createControlPendingIntent(context, WIDGET_REFRESH);
				updateViews.setOnClickPendingIntent(R.id.coverImage, pendingIntent);
				updateViews.setOnClickPendingIntent(R.id.trackTitle, pendingIntent);
				updateViews.setOnClickPendingIntent(R.id.background, pendingIntent);
	    	}
	    	else if (bundle.getInt("state") == STATE_NOFILE)
	    	{
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.service_no_songs));
				pendingIntent = createControlPendingIntent(context, WIDGET_REFRESH);
				updateViews.setOnClickPendingIntent(R.id.coverImage, pendingIntent);
				updateViews.setOnClickPendingIntent(R.id.trackTitle, pendingIntent);
				updateViews.setOnClickPendingIntent(R.id.background, pendingIntent);
	    	}
	    	else
	    	{
		        // In this inner branch the background view gets no click intent.
		        updateViews.setTextViewText(R.id.trackTitle, context.getString(R.string.service_no_songs));
				pendingIntent = createControlPendingIntent(context, WIDGET_REFRESH);
				updateViews.setOnClickPendingIntent(R.id.coverImage, pendingIntent);
				updateViews.setOnClickPendingIntent(R.id.trackTitle, pendingIntent);
	    	}	
			// The player icon replaces the cover in every idle state.
			updateViews.setImageViewResource(R.id.coverImage, R.drawable.icon_player);
		}
		else
		{
	        updateViews.setTextViewText(R.id.trackTitle, bundle.getString("trackTitle"));

			try
			{
				String cover = bundle.getString("cover");
				// Same cover sources as updateDefault, without the "exists" tracking, because the
				// 1x1 layout has no cover-mode setting.
				if (cover != null && cover.length() > 0 && new File(cover).exists())
				{
					int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0f, context.getResources().getDisplayMetrics());
					Bitmap bitmap = BitmapUtil.loadResizedBitmap(cover, px, px, true);
					
					if (bitmap == null && bundle.containsKey("folderPath"))
					{
					String folderCover = CoverReader.getCoverForPath(bundle.getString("folderPath"), bundle.getString("fileName"));

						if (folderCover != null)
							bitmap = BitmapUtil.loadResizedBitmap(folderCover, px, px, true);
					}	
			
					if (bitmap != null)
						updateViews.setImageViewBitmap(R.id.coverImage, bitmap);
					else
						setDefaultCover(updateViews, prefs);
				}
				else if (cover != null && cover.endsWith(".int"))
				{					
					long id = Long.parseLong(cover.substring(0, cover.indexOf('.')));
					
					Bitmap original = CoverReader.getBitmapFromLibrary(context, id);
					
					if (original != null)
					{
						int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0f, context.getResources().getDisplayMetrics());
						Bitmap bitmap = Bitmap.createScaledBitmap(original, px, px, false);
						if (bitmap != original)
							original.recycle();
				        
						updateViews.setImageViewBitmap(R.id.coverImage, bitmap);
					}
				}
				else
				{
					setDefaultCover(updateViews, prefs);
				}
			}
			catch (Exception e)
			{
				Log.e("MortPlayer Widget", "Error setting cover", e);
				setDefaultCover(updateViews, prefs);
			}
			
			// The cover view is made visible after the cover is chosen, whichever source supplied
			// it.
			updateViews.setViewVisibility(R.id.coverImage, View.VISIBLE);
			
			pendingIntent = createControlPendingIntent(context, WIDGET_TAP_1x1);
			updateViews.setOnClickPendingIntent(R.id.coverImage, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.trackTitle, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.background, pendingIntent);
		}
	}
	
	/**
	 * Creates an implicit broadcast that carries only the action. The request code is 0 for every
	 * action, but PendingIntent matching compares the intent's action, so each action still gets
	 * its own PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one instead of creating
	 * duplicates.
	 */
	protected PendingIntent createControlPendingIntent (Context context, String action)
	{
		Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Redraws each widget size with the same bundle, in the order 2x2, 4x1, 4x2, 1x1, and skips
	 * sizes that have no placed instance. Each updateWidgets call may clear the active service or
	 * reset the view again, which only repeats the same write.
	 */
	protected void updateAllContexts (Context context, Bundle bundle)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds;

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidgetProvider2x2.class));
        
        if (appWidgetIds.length > 0)
        {
        	updateWidgets(context, R.layout.widget_2x2, appWidgetIds, bundle);
        }

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidgetProvider4x1.class));
        
        if (appWidgetIds.length > 0)
        {
        	updateWidgets(context, R.layout.widget_4x1, appWidgetIds, bundle);
        }

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidgetProvider4x2.class));
        
        if (appWidgetIds.length > 0)
        {
        	updateWidgets(context, R.layout.widget_4x2, appWidgetIds, bundle);
        }

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidgetProvider1x1.class));
        
        if (appWidgetIds.length > 0)
        {
        	updateWidgets(context, R.layout.widget_1x1, appWidgetIds, bundle);
        }
	}       

	/**
	 * True when the package manager resolves at least one service for the action under
	 * MATCH_DEFAULT_ONLY; getInstalledServices uses it to decide whether a player app is
	 * installed.
	 */
	public static boolean isIntentAvailable(Context context, String action) 
	{
		Log.d("MortPlayer Widget", "check for intent " + action);
		
		final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
}
