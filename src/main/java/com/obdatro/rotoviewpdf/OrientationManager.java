package com.obdatro.rotoviewpdf;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * Follows the device's orientation sensor while resumed and tells which display rotation, and
 * which small compensation, the latest reading calls for.
 */
public class OrientationManager implements OrientationSource {

    private final Context mContext;

    private final OrientationEventListener mListener;

    // The latest reading in degrees, or ORIENTATION_UNKNOWN when there is none.
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    public OrientationManager(Context context) {
        mContext = context;
        mListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                mOrientation = orientation;
            }
        };
    }

    public void resume() {
        mListener.enable();
    }

    public void pause() {
        mListener.disable();
        mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    }

    // The reading snapped to the nearest quarter turn.
    private int quarterTurn() {
        return (mOrientation + 45) / 90 * 90 % 360;
    }

    @Override
    public int getDisplayRotation() {
        if (mOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay().getRotation() * 90;
        }
        // The display turns against the device: a device turned to 90 asks for rotation 270.
        return (360 - quarterTurn()) % 360;
    }

    @Override
    public int getCompensation() {
        if (mOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return 0;
        }
        int rest = mOrientation - quarterTurn();
        return rest > 180 ? rest - 360 : rest;
    }
}
