/*
 * Shows a preference screen inflated from R.xml.preferences by placing SettingsFragment into the
 * activity's content view. On destroy it shows a toast saying that changes apply after a restart.
 * The fragment attaches the NumberKeyboardSetter listeners to the progFreq and appIdle text
 * preferences when those keys exist in the inflated screen.
 */
package com.soldaro.openftpc;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        PreferenceFragmentCompat mPrefsFragment = new SettingsFragment();
        // Using android.R.id.content needs no layout file. Because replace is used, a fragment
        // restored after recreation is swapped out rather than stacked.
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment, null);
        mFragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Toast.makeText(this,"Restart app for any changes to take effect.",Toast.LENGTH_LONG).show();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager preferenceManager = getPreferenceManager();

            // PreferenceFragmentCompat sets up its manager in onCreate before calling this method,
            // so a null here becomes an explicit error. rootKey is not used, so the full screen is
            // always inflated.
            if (preferenceManager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            PreferenceScreen preferenceScreen=preferenceManager.inflateFromResource(requireContext(), R.xml.preferences, preferenceManager.getPreferenceScreen());
            // A screen is installed only if it differs from the current one.
            setPreferenceScreen(preferenceScreen);
            EditTextPreference prefsFreqPref=findPreference("progFreq");
            // The null checks let the preferences XML leave out either key.
            if(prefsFreqPref!=null)
                prefsFreqPref.setOnBindEditTextListener(new NumberKeyboardSetter());
            EditTextPreference appIdlePref=findPreference("appIdle");
            if(appIdlePref!=null)
                appIdlePref.setOnBindEditTextListener(new NumberKeyboardSetterCopy());
        }
    }
}
