/*
 * Preference screen for the text viewer: it loads the pref XML resource and, while registered as a
 * listener, refreshes the summary of a preference whenever its stored value changes.
 */
package jp.ne.obnonia.txt.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;

import jp.ne.obnonia.tools.BasePreferenceActivity;
import jp.ne.obnonia.tools.IfsPreferenceActivity;

public class TextPreferenceActivity extends BasePreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, IfsPreferenceActivity {

	/**************/
	/* Life Cycle */
	/**************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes itself to the base onCreate as the IfsPreferenceActivity callback.
		super.onCreate(savedInstanceState, this);
	}

	@Override
	public void setPreferencesFromResource() {
		addPreferencesFromResource(R.xml.pref);
	}

	/****************/
	/*
	 * Preference
	 * Change
	 */
	/****************/
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// The changed key is looked up on this screen, and that preference's summary is updated.
		updatePrefSummary(findPreference(key));
	}

	@Override
	public void registerOnSharedPreferenceChangeListener() {
		// Changes reach onSharedPreferenceChanged only between this call and the matching
		// unregister.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener() {
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
