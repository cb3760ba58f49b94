package de.belsatix.playerwidgets;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only shows the noplayer layout; it has no other behaviour.
 */
public class NoPlayer extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noplayer);
	}
}
