/*
 * A preference fragment whose final onCreatePreferences adds no preferences.
 */
package com.mivorio.dev842139.app994010;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
