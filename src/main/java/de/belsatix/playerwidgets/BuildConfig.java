package de.belsatix.playerwidgets;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
