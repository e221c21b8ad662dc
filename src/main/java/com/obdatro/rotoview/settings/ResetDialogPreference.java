/*
 * Resets the default shared preferences while keeping the recent-file history. On the positive
 * button, copyRecentFiles reads RecentFilesCount and the fileN/dateN pairs into two parallel
 * lists. One editor then clears everything, zeroes the daily use counter, and writes the saved
 * pairs and count back before committing. Last, the preference's change listener is called, which
 * RotoViewPDFSettings uses to restart its screen.
 */
package com.obdatro.rotoview.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.obdatro.rotoviewpdf.R;

import java.util.ArrayList;

public class ResetDialogPreference  extends DialogPreference {
    
    protected Context context;
    
    private static final String TAG = "RVResetDialog";

    private int recentFilesCount;
    
    private ArrayList<String> mRecentFilesList;
    
    private ArrayList<String> mRecentDateList;

    public ResetDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    @Override

    public void onClick(DialogInterface dialog, int which) {

        super.onClick(dialog, which);        

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Save recent files data and clear all settings.
            copyRecentFiles();
            
            Log.d(TAG, String.format("Save %d recent files", recentFilesCount));
            
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences( this.context ).edit();
            preferencesEditor.clear();
            preferencesEditor.putInt(RotoViewPDFSettings.DAILY_USE_COUNTER, 0);
            PreferenceManager.setDefaultValues(this.context, R.xml.rvpdf_settings, true);
           
            
            for(int i = 0; i < mRecentFilesList.size(); i++) {
                preferencesEditor.putString("file"+ i, mRecentFilesList.get(i));
                preferencesEditor.putString("date"+ i, mRecentDateList.get(i));
            }
            
            // The count is taken from the saved list, so it matches the fileN/dateN keys just
            // written back.
            preferencesEditor.putInt("RecentFilesCount", mRecentFilesList.size());
            
            preferencesEditor.commit();
            
            // A listener must have been set, because the returned listener is used without a null
            // check. The value true only serves as a signal.
            getOnPreferenceChangeListener().onPreferenceChange(this, true);
        }

    }
    
    private void copyRecentFiles(){
        
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences( this.context );

        recentFilesCount = sPrefs.getInt("RecentFilesCount", 0);
        
        mRecentFilesList = new ArrayList<String>();
        
        mRecentDateList = new ArrayList<String>();
        
        // A missing entry reads as an empty string. Both lists therefore always hold
        // recentFilesCount items and stay aligned by index.
        for (int j = 0; j < recentFilesCount; j++){
            String filePath = sPrefs.getString("file"+j, "");
            
            mRecentFilesList.add(filePath);
            
            String lastDate = sPrefs.getString("date"+j, "");
            
            mRecentDateList.add(lastDate);
        }
    }
}
