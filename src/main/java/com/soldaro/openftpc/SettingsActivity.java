package com.soldaro.openftpc;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.z_2;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

/**
 * Hosts a preference fragment as the whole content, so no layout is set here.
 */
public class SettingsActivity extends e.d {



    @Override

    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        // Display the fragment as the main content.


        z_2 mFragmentManager = r.a.e;


        androidx.fragment.app.a_2 mFragmentTransaction = new androidx.fragment.app.a_2(mFragmentManager);


        androidx.preference.c_2 mPrefsFragment = new SettingsFragment();


        mFragmentTransaction.e(android.R.id.content, mPrefsFragment, null, 2);


        mFragmentTransaction.d(false);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This shows on every destroy, including one caused by recreation.
        Toast.makeText(this,"Restart app for any changes to take effect.",Toast.LENGTH_LONG).show();
    }

    public static class SettingsFragment extends androidx.preference.c_2 {

        @Override

        public void v(Bundle savedInstanceState) {


            super.v(savedInstanceState);


        }


        @Override

        public void T() {

            androidx.preference.f_2 preferenceManager = this.U;

            if (preferenceManager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            PreferenceScreen preferenceScreen=preferenceManager.d(O(),U.h);
            androidx.preference.f_2 preferenceManager1 = this.U;
            PreferenceGroup preferenceScreen2=preferenceManager1.h;
            boolean requiresUpdate = preferenceScreen != preferenceScreen2;
            // A screen is installed only if it differs from the current one. hasMessages keeps at
            // most one message of code 1 queued.
            if(requiresUpdate) {
                androidx.preference.f_2 preferenceManager2 = this.U;
                PreferenceGroup oldpreferenceScreen = preferenceManager2.h;
                if (oldpreferenceScreen != null) {
                    oldpreferenceScreen.m();
                }
                preferenceManager2.h = preferenceScreen;
            }

            boolean z = requiresUpdate;
            if(z)
            {
                this.W=true;
                if (this.X && !this.Z.hasMessages(1)) {
                    this.Z.obtainMessage(1).sendToTarget();
                }
            }
            // Either key may be missing from the screen, hence the null checks. When present, each
            // gets its own keyboard setter.
            EditTextPreference prefsFreqPref=(EditTextPreference) e("progFreq");
            if(prefsFreqPref!=null)
                prefsFreqPref.U=new NumberKeyboardSetter();
            EditTextPreference appIdlePref=(EditTextPreference) e("appIdle");
            if(appIdlePref!=null)
                appIdlePref.U=new NumberKeyboardSetterCopy();

        }
    }
}
