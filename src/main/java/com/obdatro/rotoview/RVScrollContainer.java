package com.obdatro.rotoview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obdatro.rotoview.settings.RotoViewPDFSettings;
import com.obdatro.rotoviewpdf.OrientationManager;

/**
 * Tilt-to-scroll container holding one ScrollView. A shake turns tilt-scrolling on and the next
 * shake turns it off; while on, tilting the device forward or back from where it was held scrolls
 * the page. The sensors follow the value that SensorPreference stores.
 */
public class RVScrollContainer extends RelativeLayout implements SensorEventListener {

    // Acceleration apart from gravity, in m/s^2, that counts as a shake.
    private static final float SHAKE_THRESHOLD = 8f;

    // Peaks closer than this, in nanoseconds, belong to one shake.
    private static final long SHAKE_GAP = 500000000L;

    // Page pixels per radian turned, when scrolling by the gyroscope.
    private static final float PIXELS_PER_RADIAN = 1000f;

    // Page pixels per second per square radian of tilt, when scrolling by the accelerometer.
    private static final float PIXELS_PER_SECOND = 2000f;

    private final ScrollView mScrollView;

    private final SensorManager mSensorManager;

    private OrientationManager mOrientationManager;

    private Sensor mShakeSensor;

    private Sensor mTiltSensor;

    private int mDisplayRotation = 0;

    private int mScrollRange = 0;

    private boolean mScrolling = false;

    private boolean mRvNotRun = true;

    private long mLastShake = -SHAKE_GAP;

    private boolean mTiltStarted = false;

    private long mLastTilt;

    private float mStartAngle;

    private float mScrollY;

    public RVScrollContainer(Context context) {
        super(context);
        mScrollView = new ScrollView(context);
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOrientationManager(OrientationManager orientationManager) {
        mOrientationManager = orientationManager;
    }

    public ScrollView getScrollView() {
        return mScrollView;
    }

    public boolean getRvNotRun() {
        return mRvNotRun;
    }

    public void updateScrollerSize() {
        int contentHeight = mScrollView.getChildCount() > 0 ? mScrollView.getChildAt(0).getHeight() : 0;
        mScrollRange = Math.max(0, contentHeight - getHeight());
    }

    public void updateDisplayRotation(int degrees) {
        mDisplayRotation = degrees;
        mTiltStarted = false;
    }

    public void doResume() {
        int selection = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt(RotoViewPDFSettings.SENSOR_PREFRENCES, 0);
        mShakeSensor = sensorOrAccelerometer((selection & 1) != 0 ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_LINEAR_ACCELERATION);
        mTiltSensor = sensorOrAccelerometer((selection & 2) != 0 ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_GYROSCOPE);
        mSensorManager.registerListener(this, mShakeSensor, SensorManager.SENSOR_DELAY_GAME);
        if (mTiltSensor != mShakeSensor) {
            mSensorManager.registerListener(this, mTiltSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        updateDisplayRotation(mOrientationManager.getDisplayRotation());
    }

    public void doPause() {
        mSensorManager.unregisterListener(this);
        mScrolling = false;
    }

    public void doDestroy() {
        doPause();
        mShakeSensor = null;
        mTiltSensor = null;
    }

    private Sensor sensorOrAccelerometer(int type) {
        Sensor sensor = mSensorManager.getDefaultSensor(type);
        return sensor != null ? sensor : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A shake's own peaks are no tilt.
        boolean peak = event.sensor == mShakeSensor && detectShake(event);
        if (mScrolling && !peak && event.sensor == mTiltSensor) {
            tilt(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private boolean detectShake(SensorEvent event) {
        float[] v = event.values;
        float jolt = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            jolt = Math.abs(jolt - SensorManager.GRAVITY_EARTH);
        }
        if (jolt < SHAKE_THRESHOLD) {
            return false;
        }
        if (event.timestamp - mLastShake >= SHAKE_GAP) {
            mScrolling = !mScrolling;
            if (mScrolling) {
                mRvNotRun = false;
                mTiltStarted = false;
                mScrollY = mScrollView.getScrollY();
            }
        }
        mLastShake = event.timestamp;
        return true;
    }

    // The device's value along the screen's horizontal axis for the given display rotation.
    private static float screenAxis(float[] v, int rotation) {
        switch (rotation % 360) {
            case 90: return v[1];
            case 180: return -v[0];
            case 270: return -v[1];
            default: return v[0];
        }
    }

    private void tilt(SensorEvent event) {
        float[] v = event.values;
        boolean gyro = event.sensor.getType() == Sensor.TYPE_GYROSCOPE;
        // From the accelerometer: the tilt of the screen's vertical axis out of the horizontal.
        float angle = gyro ? 0f : (float) Math.atan2(screenAxis(v, mDisplayRotation + 90), v[2]);
        if (!mTiltStarted) {
            mTiltStarted = true;
            mStartAngle = angle;
            mLastTilt = event.timestamp;
            return;
        }
        float seconds = (event.timestamp - mLastTilt) * 1e-9f;
        mLastTilt = event.timestamp;
        float move;
        if (gyro) {
            move = screenAxis(v, mDisplayRotation) * seconds * PIXELS_PER_RADIAN;
        } else {
            float tilt = angle - mStartAngle;
            move = tilt * Math.abs(tilt) * PIXELS_PER_SECOND * seconds;
        }
        // Raising the top edge scrolls up, lowering it scrolls down.
        mScrollY = Math.max(0, Math.min(mScrollRange, mScrollY - move));
        mScrollView.scrollTo(0, Math.round(mScrollY));
    }
}
