/*
 * Records phone sensor readings and repeated WiFi scans into text files named after a user-entered
 * label. Button handlers start sensor recording (magnetometer, accelerometer, gyroscope,
 * barometer) or WiFi scanning, and stopScan ends whichever is running and closes its file.
 * onSensorChanged keeps the latest reading of each sensor in shared fields and writes one line
 * combining them, the last location fix, a station counter and the time, whenever the sensor
 * selected by mode fires. In combined mode a background thread waits for stopScan's "DONE" marker,
 * then posts to the handler, which starts the WiFi scan on the main thread.
 */
package vn.norlator.wifimagfingerprinting;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor magnetSensor;
    private Sensor accSensor;
    private Sensor gyroSensor;
    private Sensor baroSensor;

    private WifiManager wifi;
    /**
     * Latest list from getScanResults, replaced on every scan-results broadcast.
     */
    private List<ScanResult> results;

    private EditText label;
    private TextView text;
    private TextView status;
    private TextView txtStation;
    private Button btnMagnet;
    private Button btnWiFi;
    private Button btnBoth;
    private Button btnStop;
    private ScrollView scroller;
    private RadioGroup radioGroup;
    private RadioButton radioButton;

    private final String TAG = "Magnet";
    private File file;
    private OutputStreamWriter outStream;
    private OutputStreamWriter wifiStream;
    private BroadcastReceiver wifiReceiver;
    /**
     * Shared by both recorders: the WiFi receiver counts completed scans, and onSensorChanged
     * counts written lines to time its flushes. Each start method resets it to 0.
     */
    private int count = 0;
    /**
     * Marker the user bumps with increaseStation; it is appended to every following sensor line so
     * positions can be matched later.
     */
    private int station = 0;
    private Handler handler;
    private LocationManager locationManager;
    private double longitudeBest, latitudeBest;

    /**
     * Latest rounded readings. Each event updates only its own group, so a written line mixes the
     * newest value from each sensor, or 0 before a sensor has reported.
     */
    public double ax = 0, ay = 0, az = 0;
    public double gx = 0, gy = 0, gz = 0;
    public double mx = 0, my = 0, mz = 0;
    public double pressure_value = 0, height = 0;
    /**
     * Index of the checked radio button. If none is checked, findViewById(-1) gives null,
     * indexOfChild gives -1, and no sensor line is written.
     */
    public int mode = 0; //0 = mag, 1=acc

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //set screen always on
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //for screen is portrait

        label = findViewById(R.id.label);
        text = findViewById(R.id.text);
        status = findViewById(R.id.status);
        txtStation = findViewById(R.id.txtStation);
        scroller = findViewById(R.id.scroller);
        btnMagnet = findViewById(R.id.btnScanMagnet);
        btnWiFi = findViewById(R.id.btnScanWiFi);
        btnBoth = findViewById(R.id.btnScanBoth);
        btnStop = findViewById(R.id.btnStop);
        radioGroup = findViewById(R.id.radioGroup);

        btnBoth.setEnabled(false);
        btnWiFi.setEnabled(false);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        magnetSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        baroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.getConnectionInfo();
        wifi.getConfiguredNetworks();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Created in onCreate, so handleMessage runs on the main thread, where the polling thread
        // in scanBoth cannot touch views itself.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The "msg" key must match the one set in prepareMessage. Only "run" acts, while the
                // activity is alive, and it starts the WiFi scan on the thread that owns this handler.
                String message = msg.getData().getString("msg");
                if (message.equals("run") && !isDestroyed())
                    scanWiFi(findViewById(R.id.btnScanWiFi));
            }
        };

        // May run before location permission is granted; onRequestPermissionsResult calls it
        // again.
        getLocationData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Time of day only, with milliseconds, for example "14:03:07.250".
     */
    private String getTimeStamp() {
        SimpleDateFormat dfDate_day = new SimpleDateFormat("HH:mm:ss.SSS");// set the format to date/time
        Calendar cl = Calendar.getInstance();//get the Calendar object
        return dfDate_day.format(cl.getTime());
    }

    /**
     * Opens "w-<label>.txt" in the external storage root, replacing any earlier file. It then
     * starts a scan and registers a receiver that appends one block per scan and starts the next
     * scan straight away, so scanning repeats until stopScan unregisters the receiver. The handler
     * calls it directly, so it runs even though its button starts disabled.
     */
    public void scanWiFi(View view) {
        count = 0;
        text.setText("");
        if (checkStatus()) {
            btnWiFi.setEnabled(false);
            try {
                file = new File(Environment.getExternalStorageDirectory(), "w-" + label.getText().toString() + ".txt");
                wifiStream = new OutputStreamWriter(new FileOutputStream(file));
            } catch (IOException e) {
                status.setText("Status: cannot open " + file.getName() + ".");
                return;
            }

            wifi.startScan();

            IntentFilter i = new IntentFilter();
            i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // Kept in wifiReceiver because stopScan uses a non-null value as the sign that a scan
            // is running.
            registerReceiver(wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    results = wifi.getScanResults();

                    String msg = "";
                    // With three access points, the block is "3" followed by three "BSSID SSID
                    // level" lines, where level is the signal strength reported by the scan.
                    msg += results.size() + "\n";
                    for (ScanResult result : results) {
                        msg += result.BSSID + " " + result.SSID + " " + result.level + "\n";
                    }

                    try {
                        wifiStream.write(msg);
                        wifiStream.flush();
                    } catch (IOException e) {
                    }

                    count++;
                    status.setText("Status: scanning WiFi. (" + count + ").");
                    // Requesting the next scan from inside the receiver keeps the loop going; each
                    // new result broadcast calls onReceive again.
                    wifi.startScan();
                }
            }, i);
        }
    }

    /**
     * The label becomes part of both file names, so an empty label stops either recorder from
     * starting.
     */
    private boolean checkStatus() {
        boolean flg = true;
        if (label.getText().toString().isEmpty()) {
            status.setText("Status: please enter label.");
            flg = false;
        }

        return flg;
    }

    /**
     * Opens "m-<label>.txt" and registers this activity for all four sensors at the fastest rate.
     * The disabled magnet button doubles as the "recording" flag that stopScan checks.
     */
    public void scanMagnet(View view) {
        count = 0;
        station = 0;
        text.setText("");
        txtStation.setText("0");
        // The radio choice is read once per recording; changing it mid-recording has no effect.
        mode = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        if (checkStatus()) {
            btnMagnet.setEnabled(false);

            status.setText("Status: recording Sensors.");

            try {
                file = new File(Environment.getExternalStorageDirectory(), "m-" + label.getText().toString() + ".txt");
                outStream = new OutputStreamWriter(new FileOutputStream(file));
            } catch (IOException e) {
                Log.d("test",e.getMessage());
                status.setText("Status: cannot open " + file.getName() + ".");
                // Re-enabling here stops a later stopScan from closing a stream that was never
                // opened.
                btnMagnet.setEnabled(true);
                return;
            }

            // On a device lacking a sensor, getDefaultSensor gave null, registration fails, and
            // that sensor's fields stay 0.
            mSensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(this, baroSensor, SensorManager.SENSOR_DELAY_FASTEST);

        }
    }

    public void scanBoth(View view) {
        if (checkStatus()) {
            btnBoth.setEnabled(false);
            // scanMagnet clears the text view first, so a "DONE" left from an earlier run cannot
            // release the thread below early.
            scanMagnet(findViewById(R.id.btnScanMagnet));

            new Thread() {
                public void run() {
                    // Polls every 2 s for the "DONE" text that stopScan appends, so the WiFi scan
                    // only starts after the sensor file has been closed.
                    while (!text.getText().toString().contains("DONE")) {
                        try {
                            sleep(2000);
                        } catch (InterruptedException e) {
                        }
                    }
                    // The message carries only the "run" string through prepareMessage; the
                    // handler looks at nothing else.
                    Message m = Message.obtain();
                    prepareMessage(m, "run");
                    handler.sendMessage(m);
                }
            }.start();
        }
    }

    public void stopScan(View view) {
        // A disabled magnet button means sensor recording is running. Otherwise the sensor file is
        // left alone, so a second stop will not close the stream again.
        if (!btnMagnet.isEnabled()) {
            mSensorManager.unregisterListener(this);
            // This appended "DONE." is the marker the scanBoth thread waits for.
            text.setText(text.getText().toString() + "-----\nDONE.");
            status.setText("Status: DONE.");
            try {
                outStream.close();
            } catch (IOException e) {
            }
            btnMagnet.setEnabled(true);
        }
        // A running WiFi scan stops too, and its file is closed.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
            try {
                wifiStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each press raises the value written into later sensor lines; for example, after three
     * presses lines end with "3 <time>".
     */
    public void increaseStation(View view){
        station++;
        // The Thread object is used only as a Runnable here; it is never started, and its body
        // runs on the main thread.
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                txtStation.setText(""+station);
                Toast.makeText(MainActivity.this, "Station recorded.",Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            // Rounds to three decimals and parses back, for example 23.45678 becomes "23.457" and
            // then 23.457. The US symbols keep a '.' separator that parseDouble accepts.
            mx = Double.parseDouble(round(event.values[0]));
            my = Double.parseDouble(round(event.values[1]));
            mz = Double.parseDouble(round(event.values[2]));
            if(mode == 0) {
                // Thirteen space-separated values in fixed order: magnetic xyz, acceleration xyz,
                // gyro xyz, pressure, height, latitude, longitude. The station and time are added
                // after them.
                String msg = "" + mx + " " + my + " " + mz + " " + ax + " " + ay + " " + az + " " + gx + " " + gy + " " + gz + " " + pressure_value + " " + height + " " + latitudeBest + " " + longitudeBest;
                try {
                    Log.d("test",msg +" "+ station +" "+ getTimeStamp() + "\n");
                    outStream.write(msg +" "+ station +" "+ getTimeStamp() + "\n");
                } catch (IOException e) {
                    status.setText("Status: cannot write sensor file.");
                }
                // count starts at 0, so the first line is flushed at once and then every
                // thousandth. Past 10000 it resets, so flushes fall at 0, 1000, …, 10000, then at
                // 1000 again.
                if(count%1000==0)
                    try {
                        outStream.flush();
                    } catch (IOException e) {

                    }
                if(count > 10000)
                    count = 0;
                count++;
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            ax = Double.parseDouble(round(event.values[0]));
            ay = Double.parseDouble(round(event.values[1]));
            az = Double.parseDouble(round(event.values[2]));
            // Same line format as the magnetometer branch; in mode 1 the accelerometer's rate sets
            // how often lines are written.
            if(mode == 1) {
                String msg = ""+mx+" "+my+" "+mz+" "+ax + " " + ay + " " + az+" "+gx+" "+gy+" "+gz+" "+pressure_value+" "+height+" "+latitudeBest+" "+longitudeBest;
                try {
                    Log.d("test",msg +" "+ station +" "+ getTimeStamp() + "\n");
                    outStream.write(msg +" "+ station +" "+ getTimeStamp() + "\n");
                } catch (IOException e) {
                    status.setText("Status: cannot write sensor file.");
                }
                if(count%1000==0)
                    try {
                        outStream.flush();
                    } catch (IOException e) {

                    }
                if(count > 10000)
                    count = 0;
                count++;
            }
        }
        // Gyroscope and pressure events only refresh their fields and never write a line.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
            gx = Double.parseDouble(round(event.values[0]));
            gy = Double.parseDouble(round(event.values[1]));
            gz = Double.parseDouble(round(event.values[2]));
        }
        if(event.sensor.getType() == Sensor.TYPE_PRESSURE)
        {
            pressure_value = Double.parseDouble(round6(event.values[0]));
            // Altitude is computed against standard sea-level pressure (1013.25 hPa), so a reading
            // of 1013.25 gives a height of 0.
            height = Double.parseDouble(round6(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, (float)pressure_value)));

        }
    }

    /**
     * Picks the best enabled provider that matches these criteria and asks for updates every 3000
     * ms with no minimum distance. Calling it again with the same listener replaces the earlier
     * request, so the retry after permissions does not add a second one.
     */
    private void getLocationData() {
        Criteria criteria = new Criteria();  // Tạo một đối tượng Criteria để lọc nhà cung cấp
        criteria.setAccuracy(Criteria.ACCURACY_FINE);  // Mức độ chính xác cao
        criteria.setAltitudeRequired(false);   // Không yêu cầu độ cao
        criteria.setBearingRequired(false);    // Không yêu cầu về hướng
        criteria.setCostAllowed(true);         // Cho phép các loại dịch vụ
        criteria.setPowerRequirement(Criteria.POWER_HIGH);  // Năng lượng HIGH yêu cầu

        // Null when no matching provider is enabled; latitude and longitude then stay 0 in every
        // line.
        String provider = locationManager.getBestProvider(criteria, true);  // Lấy nhà cung cấp
        if (provider != null) {
            try {
                locationManager.requestLocationUpdates(provider, 3000, 0,locationListenerBest);
            } catch (SecurityException e) {
                // Thrown when location permission is not yet granted; the provider toast below is
                // still shown.
                Toast.makeText(this, "Error !!! ", Toast.LENGTH_LONG).show();
            }
            Toast.makeText(this, "Best Provider is " + provider,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered from the main thread, so callbacks arrive there. Only the latest fix is kept, and
     * it reaches the file only when the next sensor line is written.
     */
    private final LocationListener locationListenerBest = new LocationListener() {
        public void onLocationChanged(Location location) {
            longitudeBest = location.getLongitude();
            latitudeBest = location.getLatitude();
        }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries regardless of which permissions were granted; without a grant the call just
        // shows the error toast again.
        getLocationData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Nothing is paused here; sensors, WiFi scanning and location updates keep running until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistered even when the magnet button is enabled, because stopScan skips this step in
        // that case.
        mSensorManager.unregisterListener(this);
        // stopScan does not use its view argument, so null is accepted.
        stopScan(null);
        locationManager.removeUpdates(locationListenerBest);
        super.onDestroy();

    }

    /**
     * Posting defers the scroll until the text view has been laid out with its new content.
     */
    private void scrollToBottom() {
        scroller.post(new Runnable() {
            public void run() {
                scroller.smoothScrollTo(0, text.getBottom());
            }
        });
    }

    /**
     * Keeps at most three decimals and drops trailing zeros (1.500 becomes "1.5"). It uses
     * DecimalFormat's default half-even rounding.
     */
    private String round(double number) {
        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(number);
    }
    /**
     * Same as round but keeps six decimals, used for pressure and height.
     */
    private String round6(double number) {
        DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(number);
    }

    /**
     * Stores the text under "msg", the key that the handler reads back.
     */
    public void prepareMessage(Message m, String text) {
        Bundle b = new Bundle();
        b.putString("msg", text);
        m.setData(b);
    }
}
