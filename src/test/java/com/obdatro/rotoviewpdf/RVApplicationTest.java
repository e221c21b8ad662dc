/*
 * Checks that starting the application has created the globals and that the gyroscope flag follows
 * the device's sensors.
 */
package com.obdatro.rotoviewpdf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdatro.rotoview.RVGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RVApplicationTest {

    @Test
    public void startCreatesGlobalsWithTheDevicesSensors() {
        assertNotNull(RVGlobals.getInstance());
        // The default test device reports no gyroscope.
        assertFalse(RVGlobals.getInstance().getHasGyro());

        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Robolectric ran onCreate once before the test; calling it again re-reads the sensors,
        // which now include the added gyroscope.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(RVGlobals.getInstance().getHasGyro());
    }
}
