/*
 * Drives the settings screen under Robolectric and checks the preferences it lists, the result it
 * hands back, the reset and clear-history dialogs, and the sensor choice dialog. Each test acts
 * the way a user would: it taps rows in the fragment's list and presses dialog buttons, and it
 * idles the main looper after each step so posted work has run. It then checks the default shared
 * preferences and the activity's result. Globals and preferences written before start decide what
 * the screen shows, so tests set them up before calling start.
 */
package com.obdatro.rotoview.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.obdatro.rotoview.RVGlobals;
import com.obdatro.rotoviewpdf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RotoViewPDFSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This is the same default preferences file the screen reads and writes, so tests can seed it
     * before start and inspect it afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @After
    public void tearDown() {
        // RVGlobals is reached through a static instance, so the premium flag that one test sets
        // is cleared here and not left for the tests that follow.
        RVGlobals.getInstance().setPremiumVersion(false);
    }

    private Activity start() {
        // setup runs create, start, post-create, resume and visible, so the fragment and its list
        // view exist by the time a test looks for them.
        return Robolectric.buildActivity(RotoViewPDFSettings.class).setup().get();
    }

    private static Preference pref(Activity activity, String key) {
        // This relies on the activity adding its fragment under this tag; any other tag gives null
        // here and a NullPointerException on the next line.
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
        return fragment.findPreference(key);
    }

    // Taps the preference's row in the settings list.
    private static Preference tap(Activity activity, String key) {
        Preference preference = pref(activity, key);
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the Preference object. getChildAt takes an index
            // among the rows on screen, which equals the adapter position only while the list has
            // not been scrolled.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Idling runs whatever the click posted, such as showing a dialog, before the caller looks
        // at it. The preference is returned even when no row matched, so a missing row shows up
        // only in later assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /**
     * This only works for a preference that shows an AlertDialog whose dialog is open; otherwise
     * the casts or getDialog fail.
     */
    private static void press(Preference dialogPreference, int button) {
        ((AlertDialog) ((DialogPreference) dialogPreference).getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int purchase(Activity activity) {
        // The screen is expected to have set RESULT_OK from the start, carrying the purchase
        // extra; -1 comes back only when that extra is absent. The tests expect 0 until buying is
        // tapped, then 1.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("purchase", -1);
    }

    private void storeHistoryAndSettings() {
        // Stores two recent-file entries plus non-history values, with the sensor choice at 2, so
        // tests can tell which keys an action removes, resets or keeps. commit writes
        // synchronously, so the screen started next sees the values.
        prefs.edit().putInt("RecentFilesCount", 2).putString("file0", "/a.pdf").putString("date0", "d0")
                .putString("file1", "/b.pdf").putString("date1", "d1")
                .putInt(RotoViewPDFSettings.DAILY_USE_COUNTER, 7).putInt(RotoViewPDFSettings.SENSOR_PREFRENCES, 2)
                .putBoolean(RotoViewPDFSettings.AUTO_HELP_SHOWN, true).commit();
    }

    private void addGyroscope() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Application.onCreate already ran before the test, when there was no gyroscope; running
        // it again makes RVApplication record the added sensor in the globals.
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void opensWithItsPreferencesAndUpCloses() {
        Activity activity = start();
        assertEquals("Settings", activity.getActionBar().getTitle());
        assertEquals("PDF Viewer", activity.getActionBar().getSubtitle());
        String[] keys = {RotoViewPDFSettings.SENSOR_PREFRENCES, "CLEAR_FILE_HISTORY", "RESET_DEFAULT", "BUY_PREMIUM_BUTTON"};
        for (String key : keys) {
            assertEquals(key, pref(activity, key).getKey());
        }
        // Starting the screen alone stores 0 as the sensor choice; with the fallback of -1, an
        // absent key would read -1.
        assertEquals(0, prefs.getInt(RotoViewPDFSettings.SENSOR_PREFRENCES, -1));
        assertEquals(0, purchase(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // Closing by the up button still reports no purchase.
        assertEquals(0, purchase(activity));
    }

    @Test
    public void buyPremiumEndsWithPurchase() {
        Activity activity = start();
        tap(activity, "BUY_PREMIUM_BUTTON");
        assertTrue(activity.isFinishing());
        // Tapping buy finishes the screen and reports purchase 1.
        assertEquals(1, purchase(activity));
    }

    @Test
    public void premiumVersionThanksAndIgnoresTaps() {
        RVGlobals.getInstance().setPremiumVersion(true);
        Activity activity = start();
        Preference premium = tap(activity, "BUY_PREMIUM_BUTTON");
        // With the premium flag set, the row shows thanks instead of an offer. A tap neither
        // closes the screen nor changes the result from 0.
        assertEquals(context.getString(R.string.premium_installed), premium.getTitle());
        assertEquals(context.getString(R.string.thanks_for_premium), premium.getSummary());
        assertFalse(activity.isFinishing());
        assertEquals(0, purchase(activity));
    }

    @Test
    public void resetKeepsHistoryAndRestartsWithDefaults() {
        storeHistoryAndSettings();
        Activity activity = start();
        press(tap(activity, "RESET_DEFAULT"), DialogInterface.BUTTON_POSITIVE);

        // Reset removes the help-shown flag and puts the daily counter back to 0, while the
        // recent-file keys stay as stored.
        assertFalse(prefs.contains(RotoViewPDFSettings.AUTO_HELP_SHOWN));
        assertEquals(0, prefs.getInt(RotoViewPDFSettings.DAILY_USE_COUNTER, -1));
        assertEquals(2, prefs.getInt("RecentFilesCount", 0));
        assertEquals("/b.pdf", prefs.getString("file1", null));
        assertEquals("d1", prefs.getString("date1", null));

        assertTrue(activity.isFinishing());
        // Reset finishes the screen and starts a new instance of it. Starting that instance reads
        // the sensor choice back as 0 where 2 was stored.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RotoViewPDFSettings.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(RotoViewPDFSettings.class, restart).setup();
        assertEquals(0, prefs.getInt(RotoViewPDFSettings.SENSOR_PREFRENCES, -1));
    }

    @Test
    public void clearHistoryRemovesTheRecentFiles() {
        storeHistoryAndSettings();
        prefs.edit().putString("file2", "/kept.pdf").commit();
        Activity activity = start();
        press(tap(activity, "CLEAR_FILE_HISTORY"), DialogInterface.BUTTON_POSITIVE);

        // Clear history sets the count to 0 and removes the file and date entries below the old
        // count of 2. file2 lies beyond that count and survives, and the daily counter is
        // untouched.
        assertEquals(0, prefs.getInt("RecentFilesCount", -1));
        assertNull(prefs.getString("file0", null));
        assertNull(prefs.getString("date1", null));
        assertEquals("/kept.pdf", prefs.getString("file2", null));
        assertEquals(7, prefs.getInt(RotoViewPDFSettings.DAILY_USE_COUNTER, -1));
    }

    @Test
    public void cancelLeavesTheSettings() {
        storeHistoryAndSettings();
        // The map is copied, so the comparison is made against the values from before the screen
        // opened.
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        Activity activity = start();
        press(tap(activity, "RESET_DEFAULT"), DialogInterface.BUTTON_NEGATIVE);
        press(tap(activity, "CLEAR_FILE_HISTORY"), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling both dialogs leaves every stored value as it was and keeps the screen open.
        assertEquals(before, prefs.getAll());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sensorDialogStoresTheChosenSensors() {
        // The gyroscope is added before start, so the screen is built on a device that has one.
        addGyroscope();
        prefs.edit().putInt(RotoViewPDFSettings.SENSOR_PREFRENCES, 2).commit();
        Activity activity = start();
        Preference sensors = tap(activity, RotoViewPDFSettings.SENSOR_PREFRENCES);
        View dialog = ((DialogPreference) sensors).getDialog().getWindow().getDecorView();
        RadioButton accShaker = dialog.findViewById(R.id.accShaker);
        RadioButton gyroScroller = dialog.findViewById(R.id.gyroScroller);
        // The stored value 2 has the 2 bit set and the 1 bit clear, so the dialog opens with
        // linear acceleration as shaker and accelerometer as scroller. With a gyroscope present,
        // the accelerometer-only notice stays hidden.
        assertTrue(((RadioButton) dialog.findViewById(R.id.linaccShaker)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.accScroller)).isChecked());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.onlyAcc).getVisibility());

        accShaker.performClick();
        // A radio click alone stores nothing; the value changes only when OK is pressed.
        assertEquals(2, prefs.getInt(RotoViewPDFSettings.SENSOR_PREFRENCES, -1));
        gyroScroller.performClick();
        press(sensors, DialogInterface.BUTTON_POSITIVE);
        // Accelerometer shaker sets the 1 bit and gyroscope scroller clears the 2 bit, so OK
        // stores 1 and the summary becomes entry 1 of the summaries array.
        assertEquals(1, prefs.getInt(RotoViewPDFSettings.SENSOR_PREFRENCES, -1));
        assertEquals(context.getResources().getStringArray(R.array.sensor_select_summaries)[1], sensors.getSummary());

        // A choice that is cancelled is not kept.
        tap(activity, RotoViewPDFSettings.SENSOR_PREFRENCES);
        ((DialogPreference) sensors).getDialog().getWindow().getDecorView().findViewById(R.id.accScroller).performClick();
        press(sensors, DialogInterface.BUTTON_NEGATIVE);
        // The stored value and the preference's own value both stay 1. Keeping the cancelled
        // accelerometer scroller would have made them 3.
        assertEquals(1, prefs.getInt(RotoViewPDFSettings.SENSOR_PREFRENCES, -1));
        assertEquals(1, ((SensorPreference) sensors).getValue());
    }

    @Test
    public void withoutGyroscopeOnlyTheAccelerometerIsOffered() {
        Activity activity = start();
        Preference sensors = tap(activity, RotoViewPDFSettings.SENSOR_PREFRENCES);
        View dialog = ((DialogPreference) sensors).getDialog().getWindow().getDecorView();
        // On the default test device, with no sensor added, opening the dialog stores 3, both bits
        // set, so shaking and scrolling both use the accelerometer. The linear acceleration and
        // gyroscope buttons are disabled, the notice is shown, and the summary is entry 3.
        assertEquals(3, prefs.getInt(RotoViewPDFSettings.SENSOR_PREFRENCES, -1));
        assertFalse(dialog.findViewById(R.id.linaccShaker).isEnabled());
        assertFalse(dialog.findViewById(R.id.gyroScroller).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.accScroller)).isChecked());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.onlyAcc).getVisibility());
        assertEquals(context.getResources().getStringArray(R.array.sensor_select_summaries)[3], sensors.getSummary());
    }
}
