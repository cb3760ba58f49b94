package de.belsatix.mortplayer;

import android.os.IInterface;

/**
 * Stand-in for the player apps' shared library: the interface under which a player's playback
 * service is bound. This app calls none of its methods.
 */
public interface IBasePlaybackService extends IInterface {
}
