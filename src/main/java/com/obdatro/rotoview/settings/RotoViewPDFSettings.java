/*
 * Hosts the settings screen. onCreate shows a SettingsFragment under the tag SETTINGS_FRAGMENT,
 * fills in XML defaults and sets a result intent whose purchase extra is 0. onResume finds that
 * fragment by its tag and wires two preferences. RESET_DEFAULT gets a change listener that
 * restarts this activity with its original intent. BUY_PREMIUM_BUTTON either shows premium as
 * installed or, when clicked, finishes the activity with purchase set to 1.
 */
package com.obdatro.rotoview.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.obdatro.rotoview.RVGlobals;
import com.obdatro.rotoviewpdf.R;

public class RotoViewPDFSettings extends Activity { 
    /**
     * Preference keys shared with other classes; ResetDialogPreference, for one, writes
     * DAILY_USE_COUNTER back to 0 during a reset.
     */
    public static final String DAILY_USE_COUNTER = "DAILY_USE_COUNTER";
    
    public static final String TEST_AD_ACTION = "TEST_AD_ACTION";
    
    public static final String SAMPLE_PDF_INSTALLED = "SAMPLE_PDF_INSTALLED";
    
    public static final String DAILY_HINT_COUNTER = "DAILY_HINT_COUNTER";
    
    public static final String SENSOR_PREFRENCES = "SENSOR_PREFRENCES";
    
    public static final String ANNOTATION_PREFRENCES = "ANNOTATION_PREFRENCES";
    
    public static final String AUTO_HELP_SHOWN = "AUTO_HELP_SHOWN";
    
    public static final String INACTIVITY_PREFRENCES = "INACTIVITY_PREFRENCES";
    
    public static final String OPERATIONAL_HINTS = "OPERATIONAL_HINTS";
    
    public static final String PROP_SCROLL_SETTINGS = "PROP_SCROLL_SETTINGS";
    
    private Preference resetDialogPreference;
    
    private Preference premiumPreference;
    
    private Intent purchasingCommand;
    
    private Intent startIntent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The default result reports no purchase, so leaving by back or the up button returns
        // purchase 0. buyCommand changes this same intent to 1.
        purchasingCommand = new Intent();
        purchasingCommand.putExtra("purchase", 0);
        setResult(Activity.RESULT_OK, purchasingCommand );
        
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
       // The tag is how onResume finds this fragment again to look up its preferences.
       getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(), "SETTINGS_FRAGMENT").commit();
        
       // With readAgain false, values the user has already stored are not overwritten by the XML
       // defaults.
       PreferenceManager.setDefaultValues(this, R.xml.rvpdf_settings, false);
       
       getActionBar().setTitle(R.string.settings);
       getActionBar().setSubtitle(R.string.app_name);
       getActionBar().setDisplayHomeAsUpEnabled(true);
       
       // Kept so the reset listener can relaunch the activity with the same intent and its extras.
       startIntent = getIntent();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        SettingsFragment mSettingFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
        
        // Any failure here, such as a missing key giving a null preference, is logged and leaves
        // that preference unwired instead of stopping the activity.
        try{
            resetDialogPreference = mSettingFragment.getPreferenceScreen().findPreference("RESET_DEFAULT");
          
            resetDialogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Turning off transitions around finish and adding the no-animation flag make
                    // the restart look like an in-place refresh that shows the reset values.
                    overridePendingTransition(0, 0);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish(); 
                    overridePendingTransition(0, 0);
                    startActivity(startIntent);
                    
                    // Returning false tells the preference not to keep newValue; the call is only
                    // used as a restart signal.
                    return false;
                }
            });
        }
        catch (Exception e){
            Log.e("ERROR","Invalid default preference", e);
        }
        
        // Set premium purchase preference
        try{
            premiumPreference = mSettingFragment.getPreferenceScreen().findPreference("BUY_PREMIUM_BUTTON");
          
            // When premium is already owned, the button only shows a thank-you text and gets no
            // click listener.
            if (RVGlobals.getInstance().getPremiumVersion()) {
                premiumPreference.setSummary(R.string.thanks_for_premium);
                premiumPreference.setTitle(R.string.premium_installed);
            }
            else{
                premiumPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Log.d("PREFERENCES", "Premium BUTTON is clicked @@@@@");
                        buyCommand();
                        return true;
                    }
                });
            }
        }
        catch (Exception e){
            Log.e("ERROR","Invalid premium purchase preference", e);
        }
    }
    
    /**
     * Reuses the intent set in onCreate, so the caller receives RESULT_OK with purchase 1.
     */
    private void buyCommand(){
        purchasingCommand.putExtra("purchase", 1);
        setResult(Activity.RESULT_OK, purchasingCommand );
        finish();
    }
    
    /**
     * Every menu item, including the home-as-up button enabled in onCreate, just closes the screen
     * with the current result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
