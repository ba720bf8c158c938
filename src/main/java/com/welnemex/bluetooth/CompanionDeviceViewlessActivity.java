/*
 * Pairing runs in a fixed order. onCreate binds to ConnectionManager. onServiceConnected stores
 * the service and calls CompanionDeviceManager.associate with the AssociationRequest from the
 * launching Intent. onDeviceFound launches the system chooser, and onActivityResult forwards the
 * chosen device to the service and finishes. The association starts only after the service is
 * connected, so mService is set by the time the callbacks and onActivityResult run, unless the
 * service has disconnected in the meantime.
 */
package com.welnemex.bluetooth;

import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.welnemex.error.ZeroColorimetersDiscoveredException;

/**
 * Activity without a view of its own that runs the CompanionDevice
 * pairing flow and reports the selected device to the ConnectionManager.
 */
public class CompanionDeviceViewlessActivity extends Activity implements ServiceConnection {

    private ConnectionManager mService;

    /**
     * Callers must put an AssociationRequest parcelable under this key in the starting Intent;
     * without one, no association is started.
     */
    public static String EXTRA_ASSOCIATION_REQUEST = "com.welnemex.bluetooth.extras.association_request";
    /**
     * Links the chooser launch in onDeviceFound to its result in onActivityResult; results with
     * any other request code are ignored.
     */
    private static final int REQUEST_DEVICE_DISCOVERY_ANDP_PAIR = 1012;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, ConnectionManager.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEVICE_DISCOVERY_ANDP_PAIR) {
            // There are three outcomes. RESULT_OK with a device registers the ScanResult with the
            // BLE service before reporting the selection. A result Intent that lacks RESULT_OK or
            // a device reports nothing. No Intent at all reports
            // ZeroColorimetersDiscoveredException(true). The activity finishes in every case.
            if(data != null) {
                ScanResult deviceToPair = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
                if (resultCode == Activity.RESULT_OK && deviceToPair != null) {
                    mService.getBluetoothLEService().newBluetoothDevice(deviceToPair);
                    mService.onDeviceSelection(deviceToPair.getDevice());
                }
            } else {
                mService.onDeviceSelectionError(new ZeroColorimetersDiscoveredException(true));
            }

            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.mService = ((ConnectionManager.LocalBinder) iBinder).getService();
        Intent in = getIntent();
        AssociationRequest associationRequest = in.getParcelableExtra(CompanionDeviceViewlessActivity.EXTRA_ASSOCIATION_REQUEST);
        // Without a request, the method returns after the toast and leaves the activity open and
        // bound, with no chooser started.
        if(associationRequest == null) {
            Toast.makeText(this, "Something went wrong, no association request found", Toast.LENGTH_SHORT).show();
            return;
        }

        CompanionDeviceManager deviceManager = this.getSystemService(CompanionDeviceManager.class);

        deviceManager.associate(associationRequest,
            new CompanionDeviceManager.Callback() {
                // Called when a device is found. Launch the IntentSender so the user can
                // select the device they want to pair with their phone.
                @Override
                public void onDeviceFound(IntentSender chooserLauncher) {
                    try {
                        startIntentSenderForResult(chooserLauncher, REQUEST_DEVICE_DISCOVERY_ANDP_PAIR, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(CharSequence error) {
                    Log.d("com.welnemex.therma", "[CompanionDeviceViewlessActivity.onFailure - error code" + error);
                    // A message that names the chooser's cancel action counts as the user backing
                    // out: nothing is reported and the activity is not finished here. Any other
                    // failure is reported and finishes the activity.
                    if (error.toString().contains("com.android.companiondevicemanager.DeviceChooserActivity.cancel")) {
                        // do nothing
                    } else {
                        // map error to generic error
                        mService.onDeviceSelectionError(new ZeroColorimetersDiscoveredException());
                        finish();
                    }
                }
            }, null);
    }


    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.mService = null;
    }
}
