/*
 * Clears the recent-file history in the default shared preferences when the dialog is confirmed.
 * On the positive button it reads RecentFilesCount, removes the fileN and dateN keys below that
 * count, and sets the count back to zero in one committed edit.
 */
package com.obdatro.rotoview.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class ClearFileHistoryPreference extends DialogPreference{
    
    protected Context context;
    
    private static final String TAG = "RVClearHistoryDialog";

    private int recentFilesCount;
    
    public ClearFileHistoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    @Override

    public void onClick(DialogInterface dialog, int which) {

        super.onClick(dialog, which);        

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // positive button was clicked
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences( this.context );
            recentFilesCount = sPrefs.getInt("RecentFilesCount", 0);
            SharedPreferences.Editor sEdit = sPrefs.edit();
            // Keys run from 0 to count-1, so a count of 3 removes file0 to file2 and date0 to
            // date2. A missing count gives 0 and removes nothing.
            for(int i = 0; i < recentFilesCount; i++) {
                sEdit.remove("file"+ i);
                sEdit.remove("date"+ i);
            }
            sEdit.putInt("RecentFilesCount", 0);
            sEdit.commit();
        }

    }
}
