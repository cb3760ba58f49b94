/*
 * Preference screen for the player widgets that loads its layout from an XML resource, shows the
 * chosen label of each list setting as that setting's summary, and edits the text color through a
 * color picker dialog. A single change listener turns a stored value into its display label by
 * looking it up in a pair of parallel resource arrays. The listener is registered in onResume and
 * removed in onPause. onResume also calls it once per list key, so summaries are filled in before
 * anything changes. Each time the activity stops, it broadcasts a WIDGET_REFRESH intent.
 */
package de.belsatix.playerwidgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.belsatix.ColorPickerDialog;

public class WidgetPreferences extends PreferenceActivity {
	protected Preference textColor;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.widget_preferences);

		// The XML must define a preference with key textColor, or this lookup gives null and the
		// next line throws.
		textColor = findPreference("textColor");
		textColor.setOnPreferenceClickListener(onTextColorClickListener);
	}

	/**
	 * Each known key picks a labels array, a matching values array and a default for an unset
	 * value. Any other key, such as textColor, matches no branch and leaves summaries untouched.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Looked up before the key is checked, so a key missing from the screen only causes a
			// null summary call inside a matching branch.
			Preference pref = findPreference(key);

			if (key.equals("background")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.backgrounds);
				CharSequence[] values = res.getTextArray(R.array.backgroundValues);

				// If background is unset, "dark" is looked up instead. For example, if values[1]
				// is "dark", the summary becomes strings[1].
				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "dark"));

				pref.setSummary(currVal);
			} else if (key.equals("cover")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.covers);
				CharSequence[] values = res.getTextArray(R.array.coverValues);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "questionmark"));

				pref.setSummary(currVal);
			} else if (key.equals("showCover")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.showCover);
				CharSequence[] values = res.getTextArray(R.array.showCoverValues);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "always"));

				pref.setSummary(currVal);
			} else if (key.equals("buttonImages")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.buttonImagesNames);
				CharSequence[] values = res.getTextArray(R.array.buttonImages);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "white"));

				pref.setSummary(currVal);
			} else if (key.equals("w1x1_init")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.w1x1_init);
				CharSequence[] values = res.getTextArray(R.array.w1x1_initValues);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "init"));

				pref.setSummary(currVal);
			} else if (key.equals("w1x1_action")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.w1x1_action);
				CharSequence[] values = res.getTextArray(R.array.w1x1_actionValues);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "popup"));

				pref.setSummary(currVal);
			} else if (key.equals("w4x1_button1") || key.equals("w4x1_button2") || key.equals("w2x2_button1") || key.equals("w2x2_button2")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.btn_action);
				CharSequence[] values = res.getTextArray(R.array.btn_actionValues);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "none"));

				pref.setSummary(currVal);
			} else if (key.equals("w4x1_tapInfo") || key.equals("w2x2_tapInfo")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.info_action);
				CharSequence[] values = res.getTextArray(R.array.info_actionValues);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "popup"));

				pref.setSummary(currVal);
			} else if (key.equals("w4x2_tapInfo")) {
				Resources res = getResources();
				CharSequence[] strings = res.getTextArray(R.array.info_actionNoToggle);
				CharSequence[] values = res.getTextArray(R.array.info_actionNoToggleValues);

				CharSequence currVal = findListValue(strings, values, sharedPreferences.getString(key, "popup"));

				pref.setSummary(currVal);
			}
		}

		// Linear scan that returns the label at the first index whose value equals current. For
		// values {"dark","light"}, labels {"Dark","Light"} and current "light", it stops at i=1
		// and returns "Light". If nothing matches, the result is "", which blanks the summary. The
		// loop runs over strings.length, so values needs at least that many entries.
		private CharSequence findListValue(CharSequence[] strings, CharSequence[] values, String current) {
			CharSequence value = "";

			for (int i = 0; i < strings.length; i++) {
				if (values[i].equals(current)) {
					value = strings[i];
					break;
				}
			}

			return value;
		}
	};

	/**
	 * Opens the picker seeded with the stored textColor, or the given constant if none is stored.
	 * Returning false reports the click as not handled.
	 */
	Preference.OnPreferenceClickListener onTextColorClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			final SharedPreferences pref = getSharedPreferences(WidgetPreferences.this);
			ColorPickerDialog cpd = new ColorPickerDialog(WidgetPreferences.this, new ColorPickerDialog.OnColorChangedListener() {
				public void colorChanged(String key, int color) {
					// The chosen int is written under the key the dialog hands back. commit writes
					// synchronously before returning.
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt(key, color);
					edit.commit();
				}
			}, "textColor", pref.getInt("textColor", 0x00ffffff), 0x00ffffff);
			cpd.show();

			return false;
		}

	};

	/**
	 * Returns the default SharedPreferences for any Context. Here it is used for both the color
	 * picker and the summary seeding.
	 */
	public static final SharedPreferences getSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the manual calls below and removed again in onPause, so registrations
		// do not pile up over resume cycles.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceListener);

		final SharedPreferences pref = getSharedPreferences(this);
		// Fills every summary up front, because the listener only fires on later changes. Each key
		// is handled independently, so the order here does not matter. A key handled by the
		// listener but left out of this list shows no summary until its value changes.
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "background");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "cover");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "buttonImages");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "showCover");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w1x1_init");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w1x1_action");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w4x1_button1");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w4x1_button2");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w4x1_tapInfo");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w2x2_button1");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w2x2_button2");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w2x2_tapInfo");
		onSharedPreferenceListener.onSharedPreferenceChanged(pref, "w4x2_tapInfo");
	}

	@Override
	public void onPause() {
		// Removed before super.onPause, so a paused screen gets no summary updates.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onSharedPreferenceListener);
		super.onPause();
	}

	@Override
	public void onStop() {
		// Sent on every stop, whether or not any setting changed.
		Intent intent = new Intent("de.belsatix.playerwidgets.WIDGET_REFRESH");
		sendBroadcast(intent);
		super.onStop();
	}
}
