/*
 * Drives the help viewer under Robolectric with fake sensors and checks its pages and menu, the
 * blinking hint, and tilt-scrolling through shakes and gyroscope or accelerometer readings.
 * Sensors are added to the shadow sensor manager before the activity starts, so the container
 * registers for them at resume. Readings are sent with a clock that only moves forward, so shake
 * gaps and tilt intervals come straight from the millisecond gaps passed to send. The last tests
 * check how OrientationManager snaps readings to quarter turns and falls back to the display.
 */
package com.obdatro.rotoviewpdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdatro.rotoview.RVScrollContainer;
import com.obdatro.rotoview.settings.RotoViewPDFSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RVHelpViewerTest {

    private static final float G = SensorManager.GRAVITY_EARTH;

    private final Context context = RuntimeEnvironment.getApplication();

    private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

    private final List<Sensor> added = new ArrayList<>();

    /**
     * This is the event clock in nanoseconds. It only grows, so the gap between two readings is
     * exactly the milliseconds passed to send.
     */
    private long nanos = 1000000000L;

    private Sensor sensor(int type) {
        // The container tells sensors apart by reference, so each type must always map to the same
        // Sensor object; a second object of one type would not match what the container
        // registered.
        for (Sensor sensor : added) {
            if (sensor.getType() == type) return sensor;
        }
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        added.add(sensor);
        return sensor;
    }

    // Sends one reading of the sensor, the given milliseconds after the previous one.
    private void send(int type, long afterMillis, float... values) {
        nanos += afterMillis * 1000000L;
        Sensor sensor = sensor(type);
        // The event is delivered only to listeners registered for this sensor, so readings of a
        // type the container did not pick never reach it.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(nanos).build(), sensor);
    }

    private void shake(int type) {
        // The reading is sent 600 ms after the previous one, more than the container's 500 ms
        // shake gap, so each call toggles tilt-scrolling. A 12 m/s² reading clears the 8 m/s²
        // threshold; for the accelerometer G is added, because gravity is taken off its magnitude
        // there.
        send(type, 600, 0, 0, type == Sensor.TYPE_ACCELEROMETER ? G + 12 : 12);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs the delayed tasks that come due, such as
        // the hint's blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RVScrollContainer container(Activity activity) {
        // This relies on the container being the first child of the content frame.
        return (RVScrollContainer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ScrollView scrollView(Activity activity) {
        return container(activity).getScrollView();
    }

    private static int range(Activity activity) {
        // Page height minus container height: the same difference the container uses as its scroll
        // range, but not clamped at 0.
        return scrollView(activity).getChildAt(0).getHeight() - container(activity).getHeight();
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // A fresh menu is built each time, because the items depend on which page is shown.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private static void select(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Selection goes through onMenuItemSelected with the options-panel feature, the path
            // Android takes for options menu items.
            if (title.equals(item.getTitle())) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    }

    private static String pageText(Activity activity) {
        return texts(scrollView(activity)).toString();
    }

    private static List<CharSequence> texts(View view) {
        List<CharSequence> texts = new ArrayList<>();
        // Collects the text of every TextView, visible or not, depth first.
        if (view instanceof TextView) texts.add(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    // Starts the viewer on a device with these sensors, with a page long enough to scroll.
    private Activity startWithSensors(ActivityController<RVHelpViewer> controller, int... types) {
        // Sensors must be present before setup, because the container picks and registers them
        // when it resumes.
        for (int type : types) sensor(type);
        Activity activity = controller.setup().get();
        // The page is made 1000 pixels tall so that it outgrows the container, and the relayout
        // and idle let the new height take effect before the range is checked. The tests below
        // scroll by 50 pixels and more, so the range must exceed 100.
        scrollView(activity).getChildAt(0).setMinimumHeight(1000);
        scrollView(activity).requestLayout();
        idle(800);
        assertTrue(range(activity) > 100);
        return activity;
    }

    @Test
    public void opensOnTheIntroPage() {
        Activity activity = Robolectric.buildActivity(RVHelpViewer.class).setup().get();
        assertTrue(pageText(activity).contains(context.getString(R.string.intro_title)));
        assertEquals("Help", activity.getActionBar().getTitle());
        assertEquals(context.getString(R.string.rv_help_short), activity.getActionBar().getSubtitle());
        // The menu offers the two pages that are not shown, here About and PDF.
        assertEquals(Arrays.asList("About", "PDF"), titles(menu(activity)));
    }

    @Test
    public void menuSwitchesPagesAndUpCloses() {
        Activity activity = Robolectric.buildActivity(RVHelpViewer.class).setup().get();
        select(activity, "PDF");
        assertTrue(pageText(activity).contains(context.getString(R.string.help_on_pdf)));
        assertEquals(context.getString(R.string.help_pdf_short), activity.getActionBar().getSubtitle());
        assertEquals(Arrays.asList("About", "RotoView"), titles(menu(activity)));

        select(activity, "About");
        assertTrue(pageText(activity).contains(context.getString(R.string.about1)));
        assertEquals(context.getString(R.string.about_rvpdf_short), activity.getActionBar().getSubtitle());
        assertEquals(Arrays.asList("PDF", "RotoView"), titles(menu(activity)));

        select(activity, "RotoView");
        assertTrue(pageText(activity).contains(context.getString(R.string.intro_title)));
        assertEquals(Arrays.asList("About", "PDF"), titles(menu(activity)));
        // Switching pages keeps the screen open.
        assertFalse(activity.isFinishing());

        // The action bar's up button.
        ((View) activity.findViewById(android.R.id.home).getParent().getParent()).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introButtonOpensTheStorePage() {
        Activity activity = Robolectric.buildActivity(RVHelpViewer.class).setup().get();
        activity.findViewById(R.id.getRVPhotoButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intro button opens a store page through a view intent with a market URI.
        assertEquals("market://details?id=com.example.photoapp", intent.getDataString());
    }

    @Test
    public void tryItNowBlinksUntilTiltScrollingIsUsed() {
        // The sensor is added before start, so the shake below comes from the sensor the container
        // registered for.
        sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Activity activity = Robolectric.buildActivity(RVHelpViewer.class).setup().get();
        View hint = activity.findViewById(R.id.tryItNow);
        assertEquals(View.VISIBLE, hint.getVisibility());
        idle(600);
        // The hint blinks, changing visibility every 600 ms.
        assertEquals(View.INVISIBLE, hint.getVisibility());
        idle(600);
        assertEquals(View.VISIBLE, hint.getVisibility());

        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        idle(600);
        // After a shake the hint stays gone, and switching pages does not bring it back. The hint
        // is looked up again because the page may have been rebuilt.
        assertEquals(View.GONE, hint.getVisibility());
        select(activity, "PDF");
        select(activity, "RotoView");
        idle(1200);
        assertEquals(View.GONE, activity.findViewById(R.id.tryItNow).getVisibility());
    }

    @Test
    public void closingTheViewerEndsTheBlink() {
        ActivityController<RVHelpViewer> controller = Robolectric.buildActivity(RVHelpViewer.class).setup();
        View hint = controller.get().findViewById(R.id.tryItNow);
        controller.pause().stop().destroy();
        idle(1800);
        // 1800 ms is three blink steps, which would have left the hint invisible had the blink
        // kept running after destroy.
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void shakeAndGyroscopeTiltScrollUntilPaused() {
        ActivityController<RVHelpViewer> controller = Robolectric.buildActivity(RVHelpViewer.class);
        Activity activity = startWithSensors(controller, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE);
        ScrollView scroll = scrollView(activity);
        // Before any shake, gyroscope readings are ignored.
        send(Sensor.TYPE_GYROSCOPE, 100, -1f, 0, 0);
        send(Sensor.TYPE_GYROSCOPE, 100, -1f, 0, 0);
        assertEquals(0, scroll.getScrollY());

        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        // The first reading after the shake only sets the start time. The second moves -0.5 rad/s
        // × 0.1 s × 1000 px/rad = -50, and the scroll position goes down by the move, to 50. The
        // reading of 0.2 then gives +20 and brings the position back to 30.
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        assertEquals(50, scroll.getScrollY());
        send(Sensor.TYPE_GYROSCOPE, 100, 0.2f, 0, 0);
        assertEquals(30, scroll.getScrollY());

        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        // The second shake turns scrolling off, so this reading changes nothing.
        assertEquals(30, scroll.getScrollY());

        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        // The third shake turns scrolling on again, but pause unregisters the container, so later
        // readings never arrive.
        controller.pause();
        assertFalse(sensors.hasListener(container(activity)));
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        assertEquals(30, scroll.getScrollY());
    }


    @Test
    public void accelerometerSettingShakesAndTiltsByTheAccelerometer() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(RotoViewPDFSettings.SENSOR_PREFRENCES, 3).commit();
        Activity activity = startWithSensors(Robolectric.buildActivity(RVHelpViewer.class),
                Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE);
        // Setting 3 makes the accelerometer both shaker and scroller, so a linear acceleration
        // shake is ignored.
        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        assertTrue(container(activity).getRvNotRun());

        shake(Sensor.TYPE_ACCELEROMETER);
        assertFalse(container(activity).getRvNotRun());
        // Gyroscope readings are ignored too, because the accelerometer is the scroller.
        send(Sensor.TYPE_GYROSCOPE, 100, -1f, 0, 0);
        send(Sensor.TYPE_GYROSCOPE, 100, -1f, 0, 0);
        // This reading has magnitude G, so it is no shake. At display rotation 0 it only sets the
        // start angle, atan2(0.7071, 0.7071) = π/4.
        send(Sensor.TYPE_ACCELEROMETER, 100, 0, G * 0.7071f, G * 0.7071f);
        // Tilted 15 degrees forward from 45 for half a second.
        send(Sensor.TYPE_ACCELEROMETER, 500, 0, G * 0.5f, G * 0.8660f);
        // The second reading gives atan2(0.5, 0.866) = π/6, a tilt of -π/12 ≈ -0.2618. The move is
        // -0.2618 × 0.2618 × 2000 × 0.5 s ≈ -68.5, so the page scrolls to 69.
        assertEquals(69, scrollView(activity).getScrollY());
    }

    @Test
    public void missingSensorsFallBackToTheAccelerometer() {
        // With only an accelerometer present, the container falls back to it for both shaking and
        // tilting.
        Activity activity = startWithSensors(Robolectric.buildActivity(RVHelpViewer.class), Sensor.TYPE_ACCELEROMETER);
        // A reading of magnitude G, the device at rest, is no shake once gravity is taken off, so
        // scrolling has not started.
        send(Sensor.TYPE_ACCELEROMETER, 100, 0, G, 0);
        assertTrue(container(activity).getRvNotRun());
        shake(Sensor.TYPE_ACCELEROMETER);
        assertFalse(container(activity).getRvNotRun());
    }

    @Test
    public void shakeNeedsTheThresholdAndCountsOneJoltOnce() {
        Activity activity = startWithSensors(Robolectric.buildActivity(RVHelpViewer.class),
                Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE);
        // 7.9 m/s² is below the 8 m/s² threshold.
        send(Sensor.TYPE_LINEAR_ACCELERATION, 600, 0, 0, 7.9f);
        assertTrue(container(activity).getRvNotRun());

        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        // Peaks 100 ms and then 450 ms apart each fall within 500 ms of the previous peak, so they
        // extend the same shake and do not toggle; the gap is measured from the latest peak, not
        // the first. The two gyroscope readings then scroll to 50, showing scrolling is still on.
        send(Sensor.TYPE_LINEAR_ACCELERATION, 100, 12f, 0, 0);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 450, 0, 12f, 0);
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        assertEquals(50, scrollView(activity).getScrollY());
    }

    @Test
    public void scrollStaysWithinTheRange() {
        Activity activity = startWithSensors(Robolectric.buildActivity(RVHelpViewer.class),
                Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE);
        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        // The zero reading only starts the tilt. Then -10 rad/s for one second asks for 10000
        // pixels, which is clamped to the range.
        send(Sensor.TYPE_GYROSCOPE, 100, 0, 0, 0);
        send(Sensor.TYPE_GYROSCOPE, 1000, -10f, 0, 0);
        assertEquals(range(activity), scrollView(activity).getScrollY());
        // +20 rad/s for a second moves 20000 pixels back, which is clamped at 0.
        send(Sensor.TYPE_GYROSCOPE, 1000, 20f, 0, 0);
        assertEquals(0, scrollView(activity).getScrollY());
    }

    @Test
    public void eachDisplayRotationScrollsAboutTheScreensHorizontalAxis() {
        Activity activity = startWithSensors(Robolectric.buildActivity(RVHelpViewer.class),
                Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE);
        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        // Per rotation: the device's turn that lowers the screen's top edge, and a turn about the
        // screen's other axis.
        float[][] turns = {{0, -0.5f, 0, 0, 0.5f}, {90, 0, -0.5f, 0.5f, 0},
                {180, 0.5f, 0, 0, 0.5f}, {270, 0, 0.5f, 0.5f, 0}};
        // Each row holds the rotation, then the device x and y rates that lower the top edge, then
        // the x and y rates about the other axis.
        int expected = 0;
        for (float[] turn : turns) {
            // Changing the rotation restarts the tilt, so the zero reading after it only sets the
            // start time.
            container(activity).updateDisplayRotation((int) turn[0]);
            send(Sensor.TYPE_GYROSCOPE, 100, 0, 0, 0);
            // The other-axis turn reads 0 on the screen's horizontal axis and scrolls nothing. The
            // next turn reads -0.5 there, for example as -v[1] at 270, and scrolls 50 further
            // down.
            send(Sensor.TYPE_GYROSCOPE, 100, turn[3], turn[4], 0);
            send(Sensor.TYPE_GYROSCOPE, 100, turn[1], turn[2], 0);
            expected += 50;
            assertEquals(expected, scrollView(activity).getScrollY());
        }
    }

    // The accelerometer reading of a device held upright and turned to the given orientation.
    private static float[] upright(double degrees) {
        // Gravity is split between x and y by the angle, with z at 0; for 90 degrees the reading
        // is (-G, 0, 0).
        return new float[]{(float) (-G * Math.sin(Math.toRadians(degrees))), (float) (G * Math.cos(Math.toRadians(degrees))), 0};
    }

    @Test
    public void configurationChangeHandsTheRotationToTheContainer() {
        ActivityController<RVHelpViewer> controller = Robolectric.buildActivity(RVHelpViewer.class);
        Activity activity = startWithSensors(controller,
                Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE);
        // A reading turned to 90 makes the display rotation 270, which the configuration change
        // passes to the container.
        send(Sensor.TYPE_ACCELEROMETER, 100, upright(90));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        shake(Sensor.TYPE_LINEAR_ACCELERATION);
        send(Sensor.TYPE_GYROSCOPE, 100, 0, 0, 0);
        // At 270 the screen's horizontal axis is -y, so an x turn scrolls nothing, while +0.5 on y
        // moves -50 and scrolls to 50.
        send(Sensor.TYPE_GYROSCOPE, 100, -0.5f, 0, 0);
        assertEquals(0, scrollView(activity).getScrollY());
        send(Sensor.TYPE_GYROSCOPE, 100, 0, 0.5f, 0);
        assertEquals(50, scrollView(activity).getScrollY());
    }

    @Test
    public void orientationSnapsToQuarterTurnsAndFallsBackToTheDisplay() {
        sensor(Sensor.TYPE_ACCELEROMETER);
        Activity activity = Robolectric.buildActivity(RVHelpViewer.class).setup().get();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        OrientationManager orientation = new OrientationManager(activity);
        orientation.resume();
        // Before any reading the orientation is unknown, so the rotation comes from the display as
        // ROTATION_90 times 90, with no compensation.
        assertEquals(90, orientation.getDisplayRotation());
        assertEquals(0, orientation.getCompensation());

        // Each case gives the device orientation, the expected rotation and the expected
        // compensation. 100 snaps to 90, so the rotation is 360 - 90 = 270 with 10 left over. 350
        // snaps to 360, which is 0 mod 360, leaving 350; that is over 180, so it becomes -10. 220
        // snaps to 180 with 40 left.
        int[][] cases = {{100, 270, 10}, {350, 0, -10}, {170, 180, -10}, {220, 180, 40}};
        for (int[] c : cases) {
            send(Sensor.TYPE_ACCELEROMETER, 100, upright(c[0]));
            assertEquals(c[1], orientation.getDisplayRotation());
            assertEquals(c[2], orientation.getCompensation());
        }
        orientation.pause();
        // Pausing forgets the reading, so the display's rotation and zero compensation return.
        assertEquals(90, orientation.getDisplayRotation());
        assertEquals(0, orientation.getCompensation());
    }
}
