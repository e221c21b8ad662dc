/*
 * Fills the fragment's preference screen from the rvpdf_settings XML resource when the fragment is
 * created, so the rows the settings screen lists are the ones declared there.
 */
package com.obdatro.rotoview.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.obdatro.rotoviewpdf.R;

/**
 * Shows the preferences of rvpdf_settings.xml inside RotoViewPDFSettings.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.rvpdf_settings);
    }
}
