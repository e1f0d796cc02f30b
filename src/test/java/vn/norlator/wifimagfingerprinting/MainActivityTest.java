/*
 * Robolectric tests that drive MainActivity through its buttons, fake sensor events, simulated
 * location fixes and fake WiFi scan results, then read the text files it writes to external
 * storage and check each column. The @Before method registers four shadow sensors and builds the
 * activity. The sensors, controller and activity fields it fills are shared by every helper and
 * test. Tests that need posted work, such as location delivery or WiFi scans, must run the main
 * looper themselves before checking the result.
 */
package vn.norlator.wifimagfingerprinting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shadow sensors are built once per test instance and must be added to the manager before the
     * activity is set up.
     */
    private final Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private final Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    private ShadowSensorManager sensors;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // Adding sensors before setup() runs the activity through create, start and resume makes
        // them available when the activity starts.
        for (Sensor sensor : new Sensor[]{magnet, acc, gyro, baro}) {
            sensors.addSensor(sensor);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void send(Sensor sensor, float... values) {
        // Events go synchronously to every listener registered with the shadow manager, each with
        // the fixed timestamp 1.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(String label) {
        ((EditText) activity.findViewById(R.id.label)).setText(label);
    }

    /**
     * Types the label and presses the magnet scan button; rows appear only when later sensor
     * events are sent.
     */
    private void record(String label) {
        type(label);
        click(R.id.btnScanMagnet);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(file(name).toPath());
    }

    /** Columns 0-12 of a row: magnet xyz, acc xyz, gyro xyz, pressure, height, latitude, longitude. */
    private String readings(String row) {
        // Splits on single spaces and keeps fields 0-12, dropping the station column (13) and the
        // trailing time, so tests can compare readings without the clock.
        return String.join(" ", Arrays.copyOfRange(row.split(" "), 0, 13));
    }

    @Test
    public void startOpensScreenAsksPermissionsAndShowsProvider() {
        assertTrue(activity.findViewById(R.id.btnScanMagnet).isEnabled());
        assertFalse(activity.findViewById(R.id.btnScanWiFi).isEnabled());
        assertFalse(activity.findViewById(R.id.btnScanBoth).isEnabled());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Best Provider is "));
    }

    @Test
    public void pacingSensorWritesOneRowPerReading() throws Exception {
        // With the default magnet pacing, only the magnet event writes a row; it carries the
        // latest acc (4,5,6), not the later 4.5, and 1.23456 is rounded to 1.235.
        record("magnet");
        send(gyro, 7, 8, 9);
        send(acc, 4, 5, 6);
        send(magnet, 1.23456f, 2, 3);
        send(acc, 4.5f, 5, 6);
        click(R.id.btnStop);
        List<String> rows = lines("m-magnet.txt");
        assertEquals(1, rows.size());
        assertEquals("1.235 2.0 3.0 4.0 5.0 6.0 7.0 8.0 9.0 0.0 0.0 0.0 0.0", readings(rows.get(0)));
        assertTrue(rows.get(0).matches(".* 0 \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));

        ((RadioButton) activity.findViewById(R.id.radioAcc)).setChecked(true);
        // With acc pacing, each acc event writes a row, so two rows; the gyro 7,8,9 from the
        // earlier recording is still carried in the second row.
        record("acc");
        send(magnet, 1, 1, 1);
        send(acc, 2, 2, 2);
        send(acc, 3, 3, 3);
        click(R.id.btnStop);
        rows = lines("m-acc.txt");
        assertEquals(2, rows.size());
        assertEquals("1.0 1.0 1.0 3.0 3.0 3.0 7.0 8.0 9.0 0.0 0.0 0.0 0.0", readings(rows.get(1)));

        ((RadioGroup) activity.findViewById(R.id.radioGroup)).clearCheck();
        // With no pacing sensor checked, events write nothing, but the file is still created
        // empty.
        record("unchecked");
        send(magnet, 1, 1, 1);
        send(acc, 2, 2, 2);
        click(R.id.btnStop);
        assertEquals(0, lines("m-unchecked.txt").size());

        // Under a comma-decimal default locale the row must still use dots.
        Locale.setDefault(Locale.GERMANY);
        ((RadioButton) activity.findViewById(R.id.radioMagnet)).setChecked(true);
        record("comma");
        send(magnet, 1.5f, 2, 3);
        click(R.id.btnStop);
        assertTrue(lines("m-comma.txt").get(0).startsWith("1.5 2.0 3.0 "));
    }

    @Test
    public void emptyLabelIsRefused() {
        // An empty label is refused before any file is created, and the scan button stays enabled.
        record("");
        assertEquals("Status: please enter label.", text(R.id.status));
        assertTrue(activity.findViewById(R.id.btnScanMagnet).isEnabled());
        assertFalse(file("m-.txt").exists());
    }

    @Test
    public void fileThatCannotBeOpenedStopsTheRecording() {
        // Directories at the output paths make opening the files fail.
        file("m-taken.txt").mkdirs();
        file("w-taken.txt").mkdirs();
        record("taken");
        // The open failure is reported on the first sensor event, which also unregisters the
        // activity and re-enables the scan button.
        send(magnet, 1, 1, 1);
        assertEquals("Status: cannot open m-taken.txt.", text(R.id.status));
        assertTrue(activity.findViewById(R.id.btnScanMagnet).isEnabled());
        assertFalse(sensors.hasListener(activity));

        click(R.id.btnScanWiFi);
        // The WiFi failure message is only set after the main looper runs the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Status: cannot open w-taken.txt.", text(R.id.status));
    }

    @Test
    public void stationTagsTheRowsAfterIt() throws Exception {
        record("station");
        send(magnet, 1, 1, 1);
        // Pressing station raises the counter to 1; rows written after it carry 1 in column 13,
        // earlier rows keep 0.
        click(R.id.btnStation);
        assertEquals("1", text(R.id.txtStation));
        assertEquals("Station recorded.", ShadowToast.getTextOfLatestToast());
        send(magnet, 2, 2, 2);
        click(R.id.btnStop);
        List<String> rows = lines("m-station.txt");
        assertEquals("0", rows.get(0).split(" ")[13]);
        assertEquals("1", rows.get(1).split(" ")[13]);
    }

    @Test
    public void stopClosesTheFileOnce() throws Exception {
        record("stop");
        send(magnet, 1, 1, 1);
        send(magnet, 2, 2, 2);
        click(R.id.btnStop);
        assertTrue(text(R.id.text).endsWith("DONE."));
        assertTrue(activity.findViewById(R.id.btnScanMagnet).isEnabled());
        assertFalse(sensors.hasListener(activity));
        assertEquals(2, lines("m-stop.txt").size());

        // A second stop with nothing open still replaces the text with exactly the separator and
        // DONE.
        click(R.id.btnStop);
        assertEquals("-----\nDONE.", text(R.id.text));

        record("gone");
        send(magnet, 1, 1, 1);
        send(magnet, 2, 2, 2);
        // Destroying mid-recording still leaves both rows in the file and removes every location
        // listener.
        controller.destroy();
        assertEquals(2, lines("m-gone.txt").size());
        assertTrue(shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationAndPressureLandInTheRow() throws Exception {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        record("where");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.0285);
        fix.setLongitude(105.8542);
        // The fix is posted, so the looper is idled to deliver it before the sensor events.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // At 900 hPa the height is expected between 980 and 1000; at standard atmosphere (1013.25)
        // it is exactly 0.0.
        send(baro, 900f);
        send(magnet, 1, 1, 1);
        send(baro, SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
        send(magnet, 1, 1, 1);
        click(R.id.btnStop);
        List<String> rows = lines("m-where.txt");
        String[] first = rows.get(0).split(" ");
        assertEquals("900.0", first[9]);
        double height = Double.parseDouble(first[10]);
        assertTrue(height > 980 && height < 1000);
        assertEquals("21.0285 105.8542", first[11] + " " + first[12]);
        String[] second = rows.get(1).split(" ");
        assertEquals("1013.25 0.0", second[9] + " " + second[10]);
    }

    private void accessPointsInRange() {
        // Two fake access points that every scan in these tests returns.
        ScanResult home = new ScanResult();
        home.BSSID = "aa:bb:cc:00:00:01";
        home.SSID = "home";
        home.level = -40;
        ScanResult cafe = new ScanResult();
        cafe.BSSID = "aa:bb:cc:00:00:02";
        cafe.SSID = "cafe";
        cafe.level = -71;
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(home, cafe));
    }

    /**
     * One scan's block: the access point count, then one "BSSID SSID level" line per access point.
     */
    private static final List<String> SCAN = Arrays.asList("2", "aa:bb:cc:00:00:01 home -40", "aa:bb:cc:00:00:02 cafe -71");

    /** Runs the main looper's tasks one at a time, as each scan starts the next, until the file holds that many lines. */
    private List<String> scanned(String name, int count) throws Exception {
        // Stops after 100 tries of 50 ms; the existence check runs first so lines() is never read
        // from a missing file. The lines are returned even if fewer than count, leaving the check
        // to the caller.
        for (int i = 0; i < 100 && (!file(name).exists() || lines(name).size() < count); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return lines(name);
    }

    @Test
    public void scanWiFiWritesEachScansAccessPoints() throws Exception {
        accessPointsInRange();
        type("room1");
        click(R.id.btnScanWiFi);
        // Two scans give six lines, and the status shows the scan count 2.
        List<String> lines = scanned("w-room1.txt", 6);
        assertEquals(SCAN, lines.subList(0, 3));
        assertEquals(SCAN, lines.subList(3, 6));
        assertEquals("Status: scanning WiFi. (2).", text(R.id.status));

        // Magnet recording starts while WiFi scanning continues, so a third scan still brings the
        // file to 9 lines.
        click(R.id.btnScanMagnet);
        send(magnet, 1, 1, 1);
        assertEquals(9, scanned("w-room1.txt", 9).size());
        click(R.id.btnStop);
        assertEquals(1, lines("m-room1.txt").size());
        // Stop ends WiFi scanning too: waiting for 12 lines still finds only 9.
        assertEquals(9, scanned("w-room1.txt", 12).size());
    }

    @Test
    public void scanBothStartsWiFiAfterStop() throws Exception {
        accessPointsInRange();
        type("both");
        // Scan both records magnet first; the WiFi file gets its scan only after stop.
        click(R.id.btnScanBoth);
        send(magnet, 1, 1, 1);
        click(R.id.btnStop);
        assertEquals(1, lines("m-both.txt").size());
        assertEquals(SCAN, scanned("w-both.txt", 3).subList(0, 3));
    }
}
