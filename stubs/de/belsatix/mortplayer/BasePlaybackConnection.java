package de.belsatix.mortplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the player apps' shared library: a connection to a player's playback service that
 * hands the bound service to its listener and reports the disconnect, on the given handler or, when
 * that is null, at once.
 */
public class BasePlaybackConnection implements ServiceConnection {
	public interface OnPlaybackConnection {
		void onPlaybackConnected(IBasePlaybackService playbackService);
		void onPlaybackDisconnected();
	}

	private final OnPlaybackConnection listener;
	private final Handler handler;

	public BasePlaybackConnection(OnPlaybackConnection listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void onServiceConnected(ComponentName name, final IBinder service) {
		IInterface local = service.queryLocalInterface(IBasePlaybackService.class.getName());
		final IBasePlaybackService playbackService = local instanceof IBasePlaybackService ? (IBasePlaybackService)local : () -> service;
		deliver(() -> listener.onPlaybackConnected(playbackService));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		deliver(listener::onPlaybackDisconnected);
	}

	private void deliver(Runnable call) {
		if (handler != null)
			handler.post(call);
		else
			call.run();
	}
}
