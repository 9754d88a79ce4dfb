/*
 * Main screen of a Bluetooth LE thermometer: shows live temperature and humidity, keeps the
 * connection alive, logs readings at a user-chosen interval and exports the log to an .xls file.
 * Connection changes come in as message ids through sendEmptyMessage, which forwards them to
 * MyHandler; the handler updates the status label and drives connect, disconnect and a five-second
 * reconnect loop. Each reading reaches updateData, which refreshes the views and writes a LogList
 * row once per interval. Export runs on a worker thread: it builds a sheet from the stored log
 * rows, clears the log, then either shares the file or shows a toast. Unit and type choices are
 * saved in UserConfig and re-read before display and export.
 */
package tw.com.quametia.thermometer;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Cell;
import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import tw.com.quametia.thermometer.database.LogList;
import tw.com.quametia.thermometer.database.MainDB;
import tw.com.quametia.thermometer.database.UserConfig;

public class MainActivity extends BleCommonActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * Request codes for onActivityResult: 0 is the directory chooser, which leads to an export; 1
     * is the device scan list, whose return always triggers a connect.
     */
    private static final int REQUEST_DIRECTORY = 0;
    private static final int REQUEST_BLESCAN = 1;
    private TextView mHumidityTextView, mTemperatureTextView, mUnitTextView, mTypeTextView, connectStatusTextView;
    private Switch mSwitchBtn;
    private long mLastUpdateTime;
    private TextView mUpdateIntervalTextView;
    private ImageView mBatteryImageView;
    /**
     * Holds seconds only briefly in onCreate and the interval dialog; afterwards it is in
     * milliseconds, e.g. a setting of 5 becomes 5000.
     */
    private int mUpdateInterval;
    private String mCurrentUnit, mCurrentType;
    /**
     * Broadcast once for every reading received in updateData, whether or not the reading is
     * logged.
     */
    private Intent mIntent = new Intent("tw.com.quametia.thermometer.USER_ACTION");
    /**
     * When true, showScanBLE drops the current connection before opening the scan list; the trend
     * picker sets it to false.
     */
    private boolean allowDisconnectBLE = true;
    /**
     * Rounds every shown and logged value to two decimals, e.g. 23.456 becomes "23.46".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
    private boolean firstShowScanBLE = true;
    /**
     * Time of the last logged row, used to keep log writes at least 1000 ms apart even when the
     * update interval is 0.
     */
    private long previousTime = 0;

    private MyHandler uiHandler;

    /**
     * Holds the activity only through a weak reference, so queued or delayed messages do not keep
     * a finished activity alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<MainActivity> mOuter;

        public MyHandler(MainActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity outer = mOuter.get();
            if (outer != null) {
                switch (msg.what) {
                    // Waits 500 ms via Global.sleep before connecting, then shows the "connecting"
                    // status.
                    case HANDLER_CONNECT_BT:
                        Global.sleep(500);
                        outer.connect();
                        outer.setBleConnectStatus(1);
                        break;
                    // Status 3 is the "disconnected" label.
                    case HANDLER_DISCONNECT_BT:
                        outer.disconnect();
                        outer.setBleConnectStatus(3);
                        break;
                    case HANDLER_REQUEST_ENABLE_BT:
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        outer.startActivityForResult(enableIntent, IBtCore.REQUEST_ENABLE_BT);
                        break;
                    case HANDLER_BLE_CONNECTING_FLAG:
                        outer.setBleConnectStatus(1);
                        break;
                    // A connected device ends the wait dialog and stops the auto-connect timer, so
                    // no further automatic attempts run.
                    case HANDLER_BLE_CONNECTED_FLAG:
                        outer.setBleConnectStatus(2);
                        outer.isBleConnected = true;
                        outer.dismissWaitAlertView();
                        outer.cancelAutoConnectTimer();
                        break;
                    // The adapter is re-initialised, and after 5000 ms a connect message is posted
                    // back to this handler. Each failed attempt that reports a disconnect
                    // schedules another, so retries repeat until HANDLER_BLE_CONNECTED_FLAG
                    // arrives.
                    case HANDLER_BLE_DISCONNECTED_FLAG:
                        outer.setBleConnectStatus(3);
                        outer.initBLE();
                        // Try to reconnect after a delay
                        Global.handlerPostDelay(new Runnable() {
                            @Override
                            public void run() {
                                MyHandler.this.sendEmptyMessage(HANDLER_CONNECT_BT);
                            }
                        }, 5000);
                        break;
                }
            }
        }
    }

    @Override
    protected void sendEmptyMessage(int msgID) {
        super.sendEmptyMessage(msgID);
        uiHandler.sendEmptyMessage(msgID);
    }

    @Override
    protected void onBleDataReceived(final byte bytes[]) {
        super.onBleDataReceived(bytes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Global.createPath(Global.getAppSharePathName(context));

        findViews();
        setListeners();

        // The interval is shown in seconds and then kept in milliseconds for the comparison in
        // updateData.
        mUpdateInterval = UserConfig.getUpdateInterval(context);
        mUpdateIntervalTextView.setText("Update interval: " + mUpdateInterval);
        mUpdateInterval = mUpdateInterval * 1000;
        
        mCurrentUnit = UserConfig.getUnit(this);
        mUnitTextView.setText(mCurrentUnit);
        // Listeners are already attached, so for °F setChecked(true) fires onCheckedChanged, which
        // saves the same unit again. For °C the switch stays unchecked and no callback runs.
        if (mCurrentUnit.equals(Unit.C)) {
            mSwitchBtn.setChecked(false);
        } else {
            mSwitchBtn.setChecked(true);
        }
        mCurrentType = UserConfig.getType(this);
        mTypeTextView.setText(mCurrentType);

        // If Bluetooth cannot be set up, the activity closes before the handler and title bar are
        // created.
        if (!initBLE()) {
            finish();
            return;
        }

        uiHandler = new MyHandler(this);

        initTitleView();
        enableBackBotton(false);
        enableExportBotton(true);
        setTitleProgressBarVisible(false);
        setTitle(R.string.app_name);

        ImageButton rightButtonImageButton = titleView.findViewById(R.id.rightButtonImageButton);
        rightButtonImageButton.setVisibility(View.VISIBLE);
        rightButtonImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowDisconnectBLE = true;
                showScanBLE(true, true);
            }
        });
        // Status 0 falls through to the "disconnected" text until a connect starts.
        setBleConnectStatus(0);

        // Starts each activity creation with an empty log, so an export only covers readings from
        // this session.
        LogList.deleteAllLogs(context);

        // The debug call runs on a background thread, because a network request is not allowed on
        // the main thread.
        if(Global.isNetworkAvailable(context)) {
            new Thread() {
                @Override
                public void run() {
                    WebService.debug(context, "start!!!");
                }
            }.start();
        }
    }

    private void findViews() {
        mBatteryImageView = findViewById(R.id.batteryImageView);
        mHumidityTextView = findViewById(R.id.humidityTextView);
        mTemperatureTextView = findViewById(R.id.temperatureTextView);
        mTypeTextView = findViewById(R.id.typeTextView);
        mUnitTextView = findViewById(R.id.unitTextView);
        mSwitchBtn = findViewById(R.id.switchBtn);
        mUpdateIntervalTextView = findViewById(R.id.updateInterval);
        connectStatusTextView = findViewById(R.id.connectStatusTextView);
    }

    private void setListeners() {
        mSwitchBtn.setOnCheckedChangeListener(this);
        findViewById(R.id.c_fButton).setOnClickListener(this);
        findViewById(R.id.dewButton).setOnClickListener(this);
        findViewById(R.id.wetButton).setOnClickListener(this);
        findViewById(R.id.trendButton).setOnClickListener(this);
        mUpdateIntervalTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each type button saves its type and updates the label; the next reading then shows
            // the matching value via showTemperature.
            case R.id.c_fButton:
                changeType(Type.C_F);
                break;

            case R.id.dewButton:
                changeType(Type.DEW);
                break;

            case R.id.wetButton:
                changeType(Type.WET);
                break;

            case R.id.trendButton:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                final CharSequence[] items = {"Temperature", "Humidity"};
                // No item is preselected (-1). The chosen index is passed as TREND_TYPE, so 0
                // means temperature and 1 means humidity. allowDisconnectBLE is cleared so the
                // link can stay up while the trend screen is open.
                adb.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface d, int n) {
                        d.dismiss();
                        allowDisconnectBLE = false;
                        Intent it = new Intent(context, TrendActivity.class);
                        it.putExtra("TREND_TYPE", n);
                        Global.startActivity(context, it);
                    }
                });
                adb.setNegativeButton(R.string.cancel, null);
                adb.setTitle("Trend Type");
                adb.show();
                break;

            case R.id.updateInterval:
                showUpdateIntervalDialog();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            changeUnit(Unit.F);
        } else {
            changeUnit(Unit.C);
        }
    }

    private void changeType(String type) {
        // The value is read back from UserConfig after saving, so the field and label show what
        // was stored.
        UserConfig.setType(this, type);
        mCurrentType = UserConfig.getType(this);
        mTypeTextView.setText(mCurrentType);
    }

    private void changeUnit(String unit) {
        UserConfig.setUnit(this, unit);
        mCurrentUnit = UserConfig.getUnit(this);
        mUnitTextView.setText(mCurrentUnit);
    }

    @Override
    protected void onResume() {
        // Clears old log rows on every resume. The scan list opens only on the first resume, with
        // its back button hidden so the user must pick a device.
        LogList.deleteOldLogs(getApplicationContext());

        if (firstShowScanBLE) {
            firstShowScanBLE = false;
            allowDisconnectBLE = true;
            showScanBLE(false, true);
        }
        super.onResume();
        Global.setGoHome(false);
    }

    @Override
    protected void onPause() {
        if (allowDisconnectBLE) {
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        disconnect();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void connect() {
        super.connect();
    }

    @Override
    protected void disconnect() {
        super.disconnect();
    }

    @Override
    protected boolean amIhome() {
        return true;
    }

    private void showScanBLE(boolean canBackHome, boolean autoConnectBLE) {
        // Posts a disconnect message, which also sets the status to disconnected, and disconnects
        // directly as well. Auto-connect and back-button options go to BleListActivity as extras.
        if (allowDisconnectBLE) {
            uiHandler.sendEmptyMessage(HANDLER_DISCONNECT_BT);
            disconnect();
        }

        Intent it = new Intent(context, BleListActivity.class);
        it.putExtra("HIDE_BACK_BUTTON", !canBackHome);
        it.putExtra("AUTO_CONNECT_BLE", autoConnectBLE);
        // SINGLE_TOP reuses a scan list already on top of the stack instead of stacking another
        // copy.
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(it, REQUEST_BLESCAN);
    }

    @Override
    protected void updateData(final float tempC, final float wetbulbC, final float dewpointC, final float tempF, final float wetbulbF, final float dewpointF, final float humidity, final int batteryLevel, final String macAddress) {
        // The body is posted through Global.handlerPost, so view updates and the throttle fields
        // are handled inside that runnable and not directly in the caller.
        Global.handlerPost(new Runnable() {
            @Override
            public void run() {
                int batteryIconResId = Battery.updateBatteryIcon(batteryLevel);
                mBatteryImageView.setImageResource(batteryIconResId);
                mHumidityTextView.setText(mDecimalFormat.format(humidity));
                showTemperature(tempC, wetbulbC, dewpointC, tempF, wetbulbF, dewpointF);
                sendBroadcast(mIntent);

                long currentTime = System.currentTimeMillis();
                // A row is logged only when the interval has passed since the last logged reading
                // and at least 1000 ms have passed since previousTime. Example: with a 5000 ms
                // interval, readings at 0, 2000 and 5100 ms log the first and the last. The early
                // return leaves mLastUpdateTime unchanged, so the next reading is checked again.
                if (currentTime - mLastUpdateTime >= mUpdateInterval) {
                    long nowTime = System.currentTimeMillis();

                    if (nowTime - previousTime < 1000) {
                        return;
                    }
                    previousTime = nowTime;

                    LogList.setLog(context,
                            mDecimalFormat.format(tempC),
                            mDecimalFormat.format(wetbulbC),
                            mDecimalFormat.format(dewpointC),
                            mDecimalFormat.format(tempF),
                            mDecimalFormat.format(wetbulbF),
                            mDecimalFormat.format(dewpointF),
                            mDecimalFormat.format(humidity),
                            macAddress,
                            System.currentTimeMillis());
                    mLastUpdateTime = currentTime;
                }
            }
        });
    }

    /**
     * Picks one of the six values by unit and type; an unknown type leaves the text unchanged.
     */
    private void showTemperature(float tempC, float wetbulbC, float dewpointC, float tempF, float wetbulbF, float dewpointF) {

        if (mCurrentUnit.equals(Unit.C)) {
            // ...°C
            switch (mCurrentType) {
                case Type.C_F:
                    mTemperatureTextView.setText(mDecimalFormat.format(tempC));
                    break;
                case Type.DEW:
                    mTemperatureTextView.setText(mDecimalFormat.format(dewpointC));
                    break;
                case Type.WET:
                    mTemperatureTextView.setText(mDecimalFormat.format(wetbulbC));
                    break;
            }
        } else {
            // ...°F
            switch (mCurrentType) {
                case Type.C_F:
                    mTemperatureTextView.setText(mDecimalFormat.format(tempF));
                    break;
                case Type.DEW:
                    mTemperatureTextView.setText(mDecimalFormat.format(dewpointF));
                    break;
                case Type.WET:
                    mTemperatureTextView.setText(mDecimalFormat.format(wetbulbF));
                    break;
            }
        }
    }

    @Override
    protected void exportButtonOnClick(Context context) {
        showDialog();
    }

    /**
     * Sets each column to the width of its longest trimmed, non-empty cell, in 1/256-character
     * units plus a margin. Example: 10 characters give 10 * 256 + 100 = 2660. The length is capped
     * at 255, giving 65380, and columns with no text keep their width.
     */
    private void sheetAutoFitColumns(WritableSheet sheet) {
        for (int i = 0; i < sheet.getColumns(); i++) {
            Cell[] cells = sheet.getColumn(i);
            int longestStrLen = -1;

            if (cells.length == 0)
                continue;

            /* Find the widest cell in the column. */
            for (int j = 0; j < cells.length; j++) {
                if (cells[j].getContents().length() > longestStrLen) {
                    String str = cells[j].getContents();
                    if (str != null && !str.isEmpty()) {
                        longestStrLen = str.trim().length();
                    }
                }
            }

            /* If not found, skip the column. */
            if (longestStrLen == -1)
                continue;

            /* If wider than the max width, crop width */
            if (longestStrLen > 255)
                longestStrLen = 255;

            CellView cv = sheet.getColumnView(i);
            cv.setSize(longestStrLen * 256 + 100); /* Every character is 256 units wide, so scale it. */
            sheet.setColumnView(i, cv);
        }
    }

    /**
     * Builds one sheet named unit + "_" + type, with C_F written as "CF" (e.g. "°C_CF" if that is
     * the unit string). Row 0 is the header and data rows start at row 1. Runs on a worker thread;
     * after writing it clears the log, then shares the file or shows a toast on the UI thread. Any
     * exception reaches the caller, which shows the failure alert.
     */
    private void exportToExcel(String filePath, boolean needShare) throws Exception {
        WritableWorkbook wworkbook = Workbook.createWorkbook(new File(filePath));
        String type;
        if (TextUtils.equals(mCurrentType, Type.C_F)) {
            type = "CF";
        } else {
            type = mCurrentType;
        }
        WritableSheet wsheet = wworkbook.createSheet(mCurrentUnit + "_" + type, 0);

        wsheet.addCell(new Label(0, 0, context.getString(R.string.export_item1)));
        wsheet.addCell(new Label(1, 0, context.getString(R.string.export_item2)));
        wsheet.addCell(new Label(2, 0, mCurrentType));

        // The cursor may be null, in which case the sheet has only its header row.
        Cursor cursor = MainDB.geLogListPrimaryKeyList_Cursor(context, 0);
        if (cursor != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int index = 1;
            while (cursor.moveToNext()) {
                int humidityIndex = cursor.getColumnIndex("HUMIDITY");
                final String humidity = cursor.getString(humidityIndex);

                final String value = getValue(cursor);

                int dateTimeIndex = cursor.getColumnIndex("SAVE_TIME");
                // SAVE_TIME is read as seconds and multiplied by 1000 to get the milliseconds that
                // Date expects.
                long dtValue = cursor.getLong(dateTimeIndex) * 1000;

                final String dateTime = sdf.format(new Date(dtValue));

                wsheet.addCell(new Label(0, index, dateTime));
                wsheet.addCell(new Label(1, index, humidity));
                wsheet.addCell(new Label(2, index, value));

                index++;
            }
            cursor.close();
        }
        /**
         * 调用方法重新设置列宽
         */
        sheetAutoFitColumns(wsheet);

        // The workbook must be written and closed before the file is shared or the log is cleared.
        wworkbook.write();
        wworkbook.close();
        LogList.deleteAllLogs(context);
        dismissWaitAlertView();

        if (needShare)
            shareLog(filePath);
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Export Success", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reads the column that matches the current unit and type, the same choice showTemperature
     * makes. Returns "" for an unknown type.
     */
    private String getValue(Cursor cursor) {
        String value = "";

        if (mCurrentUnit.equals(Unit.C)) {
            // ...°C
            switch (mCurrentType) {
                case Type.C_F:
                    int tempCIndex = cursor.getColumnIndex("TEMP_C");
                    value = cursor.getString(tempCIndex);
                    break;
                case Type.DEW:
                    int dewpointCIndex = cursor.getColumnIndex("DEWPOINT_C");
                    value = cursor.getString(dewpointCIndex);
                    break;
                case Type.WET:
                    int wetbulbCIndex = cursor.getColumnIndex("WETBULB_C");
                    value = cursor.getString(wetbulbCIndex);
                    break;
            }
        } else {
            // ...°F
            switch (mCurrentType) {
                case Type.C_F:
                    int tempFIndex = cursor.getColumnIndex("TEMP_F");
                    value = cursor.getString(tempFIndex);
                    break;
                case Type.DEW:
                    int dewpointFIndex = cursor.getColumnIndex("DEWPOINT_F");
                    value = cursor.getString(dewpointFIndex);
                    break;
                case Type.WET:
                    int wetbulbFIndex = cursor.getColumnIndex("WETBULB_F");
                    value = cursor.getString(wetbulbFIndex);
                    break;
            }
        }
        return value;
    }

    @Override
    protected void deviceConnected() {
        super.deviceConnected();
        sendEmptyMessage(HANDLER_BLE_CONNECTED_FLAG);

        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, R.string.connected, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void deviceDisconnected() {
        // Dashes replace the last values so no stale reading stays on screen while the reconnect
        // loop runs.
        super.deviceDisconnected();
        sendEmptyMessage(HANDLER_BLE_DISCONNECTED_FLAG);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHumidityTextView.setText("- - - -");
                mTemperatureTextView.setText("- - - -");
            }
        });
    }

    /**
     * The item whose text equals "Share" exports to the saved path (or Downloads when none is
     * saved) and opens the share sheet. Any other item opens the directory confirmation instead.
     */
    private void showDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
        builderSingle.setTitle(R.string.app_name);

        String[] value = getResources().getStringArray(R.array.export_array);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.select_dialog_singlechoice, value);

        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (TextUtils.equals(arrayAdapter.getItem(which), "Share")) {
                    dialog.dismiss();
                    showWaitAlertView(R.string.export_processing);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String filePath = UserConfig.getExportPath(context);
                                if (TextUtils.equals(filePath, "")) {
                                    filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                }

                                // getFileName begins with "/", so it can be joined to a directory
                                // path that has no trailing separator.
                                filePath += getFileName();
                                exportToExcel(filePath, true);

                            } catch (Exception e) {
                                dismissWaitAlertView();
                                Global.alert(context, R.string.export_failed);
                                e.printStackTrace();
                            }
                        }
                    }.start();

                } else {
                    dialog.dismiss();
                    showChooseDirectoryDialog();
                }
            }

        });
        builderSingle.show();
    }

    /**
     * Each entry of update_interval_array is parsed as a whole number of seconds, so entries must
     * be integer strings. The new value is saved and applies to the next reading at once.
     */
    private void showUpdateIntervalDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
        builderSingle.setTitle(getString(R.string.app_name) + "(second)");

        String[] value = getResources().getStringArray(R.array.update_interval_array);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.select_dialog_singlechoice, value);

        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                String value = arrayAdapter.getItem(which);
                int v = Integer.parseInt(value);

                UserConfig.setUpdateInterval(context, v);
                mUpdateIntervalTextView.setText("Update interval: " + v);

                mUpdateInterval = v * 1000;

                dialog.dismiss();
            }

        });
        builderSingle.show();
    }

    /**
     * OK exports to the saved path, or to Downloads when none is saved. "Other" opens
     * DirectoryChooserActivity, and its result is handled under REQUEST_DIRECTORY.
     */
    private void showChooseDirectoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);

        String f = UserConfig.getExportPath(context);
        if (TextUtils.equals(f, "")) {
            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        final String filePath = f;

        String message = getResources().getString(R.string.export_prompt1) + " " + filePath + "?";
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showWaitAlertView(R.string.export_processing);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            exportToExcel(filePath + getFileName(), false);

                        } catch (Exception e) {
                            dismissWaitAlertView();
                            Global.alert(context, R.string.export_failed);
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        builder.setNegativeButton(R.string.other, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                final Intent chooserIntent = new Intent(MainActivity.this, DirectoryChooserActivity.class);
                final DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("").allowReadOnlyDirectory(true).allowNewDirectoryNameModification(true).build();
                chooserIntent.putExtra("config", config);
                startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
            }
        });
        builder.show();
    }

    private void shareLog(String filePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/excel");
        if (Build.VERSION.SDK_INT >= 24) {
            // The last part of the path after the final separator is the file name reused in the
            // share folder.
            String[] fileArray = filePath.split(File.separator);
            String fileName = fileArray[fileArray.length -1];
            // copy to share path
            String extFilePath = Global.getAppSharePathName(context) + File.separator + fileName;

            try {
                Global.copyFileUsingStream(new File(filePath), new File(extFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri uri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    new File(extFilePath));

            share.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filePath));
        }
        startActivity(Intent.createChooser(share, getString(R.string.export_share_file)));
    }

    /**
     * Increments the saved document counter and then reads it, so each call gives a new number.
     * Example: a count of 7 becomes "0007", giving "/<app_name>_<unit>_0007.xls".
     */
    private String getFileName() {
        UserConfig.incDocCount(context);
        String version = String.format("%04d", UserConfig.getDocCount(context));
        return "/" + getString(R.string.app_name) + "_" + mCurrentUnit + "_" + version + ".xls";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DIRECTORY) {
            Log.i("MainActivity", String.format("Return from DirChooser with result %d", resultCode));
            // RESULT_CODE_DIR_SELECTED is taken as the chooser having returned a directory in
            // RESULT_SELECTED_DIR. Any other result exports nothing.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                // The chosen directory is saved as the new export path before exporting, so later
                // exports default to it.
                final String filePath = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                showWaitAlertView(R.string.export_processing);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            UserConfig.setExportPath(context, filePath);
                            exportToExcel(filePath + getFileName(), false);
                            LogList.deleteAllLogs(context);
                        } catch (Exception e) {
                            dismissWaitAlertView();
                            Global.alert(context, R.string.export_failed);
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                Log.e("MainActivity", "nothing selected");
            }
        } else if (requestCode == REQUEST_BLESCAN) {
            uiHandler.sendEmptyMessage(HANDLER_CONNECT_BT);
        }
    }

    /**
     * Maps 1 to connecting, 2 to connected and 3 to disconnected. Any other value, including the 0
     * used at start-up, also shows disconnected.
     */
    private void setBleConnectStatus(int status) {
        if (status == 1) {
            connectStatusTextView.setText(R.string.ble_connecting);
        } else if (status == 2) {
            connectStatusTextView.setText(R.string.ble_connected);
        } else if (status == 3) {
            connectStatusTextView.setText(R.string.ble_disconnected);
        } else {
            connectStatusTextView.setText(R.string.ble_disconnected);
        }
    }
}
