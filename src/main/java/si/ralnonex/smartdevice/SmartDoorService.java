/*
 * Runs one Bluetooth LE door unlock as a blocking call, driven by three futures. A scan callback
 * completes inRange when an allowed controller is heard at or above the RSSI threshold. The caller
 * then waits out the rest of the delay and connects. GATT callbacks discover the service, write
 * the ids and complete the unlock future. abortUnlock completes that same future from another
 * thread, which makes unlockDoor return at whichever wait it is in.
 */
package si.ralnonex.smartdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import si.ralnonex.ble.BleManager;

/**
 * Unlocks a door over Bluetooth LE: finds a controller by advertised name, waits until it is heard
 * strongly enough and the delay has passed, then writes the user's ids to the named characteristic.
 */
public class SmartDoorService {
  /**
   * Tag for the abort log line.
   */
  private static final String TAG = "smart-door-service";

  /**
   * Listed in the order a successful unlock reports them. WaitingToGetInRange is reported only
   * when a controller is first heard too weakly.
   */
  public enum State { Scanning, WaitingToGetInRange, WaitingOutDelay, Connecting, DiscoveringServices, Finished }

  public interface StateListener {
    void onStateChanged(State state);
  }

  /**
   * Supplies the scanner anew on each call and opens the GATT connection.
   */
  private final BleManager mBleManager;
  // Completes when the door is unlocked or the unlock is aborted, exceptionally when it fails.
  private volatile CompletableFuture<Void> mUnlock = CompletableFuture.completedFuture(null);

  public SmartDoorService(BleManager bleManager) {
    mBleManager = bleManager;
  }

  /**
   * Blocks until the door is unlocked or the unlock is aborted; throws when the unlock fails.
   */
  public void unlockDoor(DoorUnlockRequestSettings settings, StateListener listener) throws Exception {
    // Fixed at the start of the call, so time spent scanning counts toward the delay. For example,
    // 1.5 s gives now plus 1500 ms, and the cast drops any fractional millisecond.
    long unlockNotBefore = System.currentTimeMillis() + (long) (settings.minDoorUnlockDelaySeconds * 1000);
    // Replacing the field lets abortUnlock reach this call's future. The local copy keeps the
    // callbacks on this call's future even if another call replaces the field.
    CompletableFuture<Void> unlock = mUnlock = new CompletableFuture<>();
    CompletableFuture<BluetoothDevice> inRange = new CompletableFuture<>();

    ScanCallback scanCallback = new ScanCallback() {
      // Ensures the weak-signal state is reported at most once per scan.
      private boolean mWaitingToGetInRange = false;

      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        // Results arriving after a device is chosen are dropped, as are devices whose advertised
        // name is not a configured controller id.
        if (inRange.isDone() || !settings.controllerIds.contains(result.getScanRecord().getDeviceName())) {
          return;
        }

        // For example, with a threshold of -60, a reading of -50 picks the device, while -80 only
        // reports WaitingToGetInRange.
        if (result.getRssi() >= settings.minRequiredRssi) {
          inRange.complete(result.getDevice());
        } else if (!mWaitingToGetInRange) {
          mWaitingToGetInRange = true;
          listener.onStateChanged(State.WaitingToGetInRange);
        }
      }

      @Override
      public void onScanFailed(int errorCode) {
        unlock.completeExceptionally(new IOException(String.format("Scan failed with error %d", errorCode)));
      }
    };

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          listener.onStateChanged(State.DiscoveringServices);
          gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          // A disconnect after success does nothing, because completeExceptionally has no effect
          // on a future that is already complete.
          unlock.completeExceptionally(new IOException(String.format("Door disconnected with status %d", status)));
        }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The characteristic UUID is derived from the name with nameUUIDFromBytes, so the door
        // must expose the same name-based UUID.
        BluetoothGattService service = gatt.getService(settings.serviceUuid.getUuid());
        BluetoothGattCharacteristic characteristic = service == null ? null
            : service.getCharacteristic(UUID.nameUUIDFromBytes(settings.characteristicName.getBytes()));
        if (characteristic == null) {
          unlock.completeExceptionally(new IOException("Door has no " + settings.characteristicName));
          return;
        }

        characteristic.setValue(settings.userId + "\n" + settings.userDeviceId);
        // False means the write was never queued, and then no onCharacteristicWrite will arrive to
        // finish the unlock.
        if (!gatt.writeCharacteristic(characteristic)) {
          unlock.completeExceptionally(new IOException("Failed to write to the door"));
        }
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          unlock.completeExceptionally(new IOException(String.format("Door refused the unlock with status %d", status)));
        } else if (!unlock.isDone()) {
          listener.onStateChanged(State.Finished);
          unlock.complete(null);
        }
      }
    };

    listener.onStateChanged(State.Scanning);
    // The filter only admits advertisers of the configured service. Low latency trades battery for
    // finding the door quickly.
    mBleManager.getScanner().startScan(
        Collections.singletonList(new ScanFilter.Builder().setServiceUuid(settings.serviceUuid).build()),
        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
        scanCallback
    );

    BluetoothGatt gatt = null;
    try {
      // Wakes on whichever comes first: a device found, or the unlock ending through abort or
      // failure. A failure surfaces here as ExecutionException.
      CompletableFuture.anyOf(inRange, unlock).get();
      mBleManager.getScanner().stopScan(scanCallback);

      // Skipped when an abort or a scan failure already ended the unlock, so no connection is
      // made.
      if (!unlock.isDone()) {
        listener.onStateChanged(State.WaitingOutDelay);
        try {
          // An abort during the wait returns normally and skips connecting. A remaining time of
          // zero or less times out at once, for example when a 1 s delay has already passed after
          // 3 s of scanning.
          unlock.get(unlockNotBefore - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          listener.onStateChanged(State.Connecting);
          // inRange is known to be complete here, so this get does not block.
          gatt = mBleManager.connect(inRange.get(), gattCallback);
        }
      }

      // Blocks until a GATT callback or abortUnlock finishes the unlock.
      unlock.get();
    } catch (ExecutionException e) {
      // Rethrows the original IOException instead of the wrapper.
      throw (Exception) e.getCause();
    } finally {
      // Repeated here so a failure or abort that happens while scanning still stops the scan.
      mBleManager.getScanner().stopScan(scanCallback);
      if (gatt != null) {
        // Stays null if no connection was started.
        gatt.close();
      }
    }
  }

  /**
   * Makes a running unlockDoor stop scanning, disconnect and return.
   */
  public void abortUnlock() {
    Log.d(TAG, "Aborting unlock");
    // Completes normally, so unlockDoor sees success rather than an error. Calling it with no
    // unlock running finds an already-completed future and changes nothing.
    mUnlock.complete(null);
  }
}
