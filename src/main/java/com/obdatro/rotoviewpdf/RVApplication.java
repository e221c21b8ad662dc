/*
 * Runs once at application start and creates the shared globals. It then records three flags:
 * whether the device has a gyroscope, a linear acceleration sensor and a rotation vector sensor.
 * Each flag is true only when the sensor manager returns a default sensor of that type.
 */
package com.obdatro.rotoviewpdf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdatro.rotoview.RVGlobals;

/**
 * The application's start: creates the shared globals and records which motion sensors the
 * device has.
 */
public class RVApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RVGlobals.initInstance();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        RVGlobals globals = RVGlobals.getInstance();
        globals.setHasGyro(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);
        globals.setHasLinacc(sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null);
        globals.setHasRotation(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null);
    }
}
