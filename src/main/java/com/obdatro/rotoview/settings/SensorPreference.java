/*
 * A dialog preference that stores the sensor choice as a two-bit int from 0 to 3. Bit 1 chooses
 * accShaker over linaccShaker, and bit 2 chooses accScroller over gyroScroller. setValue clamps
 * and persists the value. onCreateDialogView shows it in two radio groups whose listeners edit a
 * working copy, and onDialogClosed commits that copy on OK if the change listener agrees. Without
 * a gyroscope the dialog forces 3 and disables the other options. getSummary can pick a per-value
 * summary from an array.
 */
package com.obdatro.rotoview.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdatro.rotoview.RVGlobals;
import com.obdatro.rotoviewpdf.R;

public class SensorPreference extends DialogPreference {

    /**
     * Summaries indexed by the selection; null means the base class's single summary is shown.
     */
    protected CharSequence[] mSummaries;

    /**
     * The stored selection; it only changes through setValue, so it always stays within 0 to 3.
     */
    protected int mSelection = 0;

    // The choice shown in the open dialog; it is stored only when the dialog closes with OK.
    private int mDialogSelection;

    private RadioGroup mShakeSelector;
    
    private RadioButton mLinaccShaker;
    
    private RadioButton mAccShaker;
    
    private RadioGroup mScrollSelector;
    
    private RadioButton mGyroScroller;
    
    private RadioButton mAccScroller;
    
    private static final String TAG = "RVSensorSelector";
    
    private static boolean debugSensorSelection = false;

    private TextView mOnlyAcc;
    
    public SensorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public SensorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    /**
     * Both constructors run this, so the dialog layout and summaries are set however the
     * preference is inflated.
     */
    private void setup(Context context, AttributeSet attrs) {

        this.setDialogLayoutResource(R.layout.sensor_preference_dialog);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SensorPreference);

        // Pre-cache the summary choices
        try {
            // Reads the android:summary of the SensorPreference styleable. On failure mSummaries
            // stays null, and getSummary falls back to the plain summary.
            this.setSummary(typedArray.getTextArray(R.styleable.SensorPreference_android_summary));
        } catch (Exception e1) {
            // no summaries specified as a resource
        }

        // The TypedArray is recycled once the summaries are read and is not used after this.
        typedArray.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, and 0 is used when it is absent.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore the persisted int is used, falling back to the current mSelection (initially
        // 0). Otherwise the XML default is used. Either value passes through setValue's clamp.
        setValue(restoreValue ? getPersistedInt(mSelection) : (Integer) defaultValue);
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary;
        if (mSummaries != null && mSummaries.length > 0) {
            // With three summaries and selection 3, the index is min(3, 2) = 2, so the last
            // summary covers every higher value.
            final int index = Math.min(mSelection, mSummaries.length - 1);
            summary = mSummaries[index];
        } else {
            summary = super.getSummary();
        }
        return summary;
    }

    /**
     * Array overload: turns on per-value summaries without touching the base summary.
     */
    public void setSummary(CharSequence[] summaries) {
        this.mSummaries = summaries;
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // A single summary switches off per-value summaries so that getSummary returns it.
        this.mSummaries = null;
    }

    @Override
    public void setSummary(int summaryResId) {
        // The id is tried as a string array first; if that lookup throws, it is used as a single
        // string resource.
        try {
            this.setSummary(this.getContext().getResources()
                    .getStringArray(summaryResId));
        } catch (Exception e) {
            super.setSummary(summaryResId);
        }
    }

    public int getValue() {
        return this.mSelection;
    }

    /**
     * Clamps to 0 to 3, so -1 becomes 0 and 5 becomes 3. The value is persisted even when it is
     * unchanged, but notifyChanged runs only when it differs.
     */
    public void setValue(int newSelection) {
        if (newSelection < 0) {
            newSelection = 0;
        }
        
        if (newSelection > 3){
            newSelection = 3;
        }
        
        if(debugSensorSelection){
            Log.d(TAG, String.format("Selection is %d", newSelection));
        }

        if (this.shouldPersist()) {
            this.persistInt(newSelection);
        }

        if (newSelection != this.mSelection) {
            this.mSelection = newSelection;
            this.notifyChanged();
        }
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
       
        mShakeSelector = (RadioGroup) view.findViewById(R.id.shakeSelGroup);
        
        mLinaccShaker = (RadioButton) view.findViewById(R.id.linaccShaker);
        
        mAccShaker = (RadioButton) view.findViewById(R.id.accShaker);
        
        mScrollSelector = (RadioGroup) view.findViewById(R.id.scrollSelGroup);
        
        mGyroScroller = (RadioButton) view.findViewById(R.id.gyroScroller);
        
        mAccScroller = (RadioButton) view.findViewById(R.id.accScroller);
        
        mOnlyAcc =  (TextView) view.findViewById(R.id.onlyAcc);
        
        // With a gyroscope, the accelerometer-only notice is hidden; otherwise it stays visible.
        if(RVGlobals.getInstance().getHasGyro()){
            mOnlyAcc.setVisibility(View.INVISIBLE);
        }
        
        // updateCurSelection can change mSelection (to 3 without a gyroscope), so the working copy
        // is taken only after it.
        updateCurSelection();
        mDialogSelection = mSelection;
        
        RadioGroup.OnCheckedChangeListener  onCheckedShakeListener = new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only this group's bit of the dialog's choice changes, and the other bit is kept.
                // The &= 2 clears the shake bit and keeps the scroll bit.
                if (mAccShaker.isChecked())
                    mDialogSelection |= 1;
                else if (mLinaccShaker.isChecked())
                    mDialogSelection &= 2;
            }
        };
        
        // Listeners are attached after the initial setChecked calls, so those calls do not change
        // mDialogSelection.
        mShakeSelector.setOnCheckedChangeListener(onCheckedShakeListener);
        
        //Define the listener upon the gyro option
        RadioGroup.OnCheckedChangeListener  onCheckedScrollListener = new RadioGroup.OnCheckedChangeListener() {
              
              @Override
              public void onCheckedChanged(RadioGroup group, int checkedId) { 
                  // Mirrors the shake listener with the other bit: &= 1 clears the scroll bit and
                  // keeps the shake bit, so 3 becomes 1.
                  if (mAccScroller.isChecked())
                      mDialogSelection |= 2;
                  else if(mGyroScroller.isChecked())
                      mDialogSelection &= 1;
              }
        };
        
        mScrollSelector.setOnCheckedChangeListener(onCheckedScrollListener);

        return view;
    }
    
    private void updateCurSelection(){
        boolean mHasGyro = RVGlobals.getInstance().getHasGyro();
        
        // Without a gyroscope the value is forced to 3 and persisted at once, even if the dialog
        // is later cancelled.
        if (!mHasGyro){
            mAccShaker.setChecked(true);
            mAccScroller.setChecked(true);
            setValue(3);
            mLinaccShaker.setEnabled(false);
            mGyroScroller.setEnabled(false);
        }
        else{
            // Each bit picks one button per group. For selection 2, bit 1 is clear so linaccShaker
            // is checked, and bit 2 is set so accScroller is checked.
            if((mSelection & 1) == 0){
                mLinaccShaker.setChecked(true);
                mAccShaker.setChecked(false);
            }
            else{
                mLinaccShaker.setChecked(false);
                mAccShaker.setChecked(true);
            }
            
            if((mSelection & 2) == 0){
                mGyroScroller.setChecked(true);
                mAccScroller.setChecked(false);
            }
            else{
                mGyroScroller.setChecked(false);
                mAccScroller.setChecked(true);
            }
        }
    }
    

    @Override
    protected void onDialogClosed(boolean positiveResult) {        
        // The radio listeners have updated mDialogSelection as the user clicked, so this is the
        // value the dialog showed. The change listener can still veto it.
        int value = this.mDialogSelection;

        // On cancel, or when the listener refuses, the stored value stays as it was and the
        // working copy is discarded.
        if (positiveResult && this.callChangeListener(value)) {
            this.setValue(value);
        }
        
        super.onDialogClosed(positiveResult);
    } 



}
