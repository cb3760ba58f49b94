package de.belsatix.playerwidgets;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric 4.18.1 refuses every service intent that names no component or package. Android
 * refuses them only for apps that target SDK 21 or later and lets older targets, such as this
 * app, start and bind players by action; this shadow restores that rule.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowLegacyContextImpl extends ShadowContextImpl {
	@RealObject private Context realContext;

	@Override
	protected void validateServiceIntent(Intent service) {
		if (realContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
