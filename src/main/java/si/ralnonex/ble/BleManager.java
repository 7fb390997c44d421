package si.ralnonex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

/**
 * The Bluetooth LE access of the app: the scanner, and connecting to a device it found.
 */
public class BleManager {
  private final Context mContext;

  public BleManager(Context context) {
    // Keeps the application context, so a long-lived manager holds on to no activity or service.
    mContext = context.getApplicationContext();
  }

  public BluetoothLeScanner getScanner() {
    return mContext.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
  }

  public BluetoothGatt connect(BluetoothDevice device, BluetoothGattCallback callback) {
    // Connects directly rather than waiting for the device to appear, and over LE only.
    return device.connectGatt(mContext, false, callback, BluetoothDevice.TRANSPORT_LE);
  }
}
