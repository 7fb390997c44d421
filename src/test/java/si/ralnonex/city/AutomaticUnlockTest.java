/*
 * End-to-end Robolectric tests of automatic unlock. Setup stores geofence g1 through
 * GeofencingModule, moves the device outside it and then inside, and feeds a weak scan result
 * until the worker's notification shows the waiting state. From there, one test completes the GATT
 * exchange and checks the write, notification and event log. The other starts a second worker and
 * cancels the first from its notification.
 */
package si.ralnonex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.ralnonex.city.ReactModulesTest.info;
import static si.ralnonex.stubs.AndroidHost.awaitWork;
import static si.ralnonex.stubs.AndroidHost.call;
import static si.ralnonex.stubs.AndroidHost.idleUntil;
import static si.ralnonex.stubs.PlayServicesStandIn.client;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import si.ralnonex.city.event_log.Event;
import si.ralnonex.city.event_log.EventLog;
import si.ralnonex.stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AutomaticUnlockTest {
  /**
   * Shared Robolectric objects. mDoor is the only device the scans report, under the advertised
   * name door-2.
   */
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter mAdapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
  private final BluetoothDevice mDoor = mAdapter.getRemoteDevice("00:11:22:33:44:55");
  private final ShadowBluetoothLeScanner mScanner = shadowOf(mAdapter.getBluetoothLeScanner());

  @Before
  public void enterGeofenceAndHearDoorTooWeak() throws Exception {
    AndroidHost.startWorkManager(mApp);
    // Without these two permissions, scanning and connecting would fail before any state is
    // reached.
    shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    GeofencingModule module = (GeofencingModule) new CityPackage().createNativeModules(new ReactApplicationContext(mApp)).get(1);
    // Resolves before moving, so g1 with controllers door-1 and door-2 is already registered. The
    // ids user-1 and phone-1 are what the door should later receive.
    call(promise -> module.setGeofences(JavaOnlyArray.of(info("g1", 46.05, "door-1", "door-2")), "user-1", "phone-1", promise));
    // Latitude 46.2 is 0.15 degrees, about 16.7 km, from g1's centre, far outside its 150 m
    // radius, so no entry fires.
    client.moveTo(mApp, 46.2, 14.5);
    idleUntil(() -> true);
    assertTrue(workQuery().get().isEmpty());

    // Moving to g1's centre fires the entry and queues one worker. The test waits until that
    // worker's scan is registered.
    client.moveTo(mApp, 46.05, 14.5);
    idleUntil(() -> !mScanner.getScanCallbacks().isEmpty());
    // -80 is below the -60 threshold from info, so the worker keeps scanning and reports that it
    // is waiting.
    hearDoor(-80);
    idleUntil(() -> "Waiting to get in range".equals(notificationText()));
  }

  @Test
  public void unlocksDoorOnceHeardStrongEnough() throws Exception {
    // -50 meets the -60 threshold, so the worker waits out the delay and then connects.
    hearDoor(-50);
    idleUntil(() -> !shadowOf(mDoor).getBluetoothGatts().isEmpty());
    BluetoothGatt gatt = shadowOf(mDoor).getBluetoothGatts().get(0);
    // The characteristic is built from "auto-unlock" in the same name-based way SmartDoorService
    // derives its UUID, so discovery finds it.
    BluetoothGattService service = new BluetoothGattService(UUID.fromString("2a35fd84-3cde-4e38-8f37-6d866f05d0ac"), 0);
    service.addCharacteristic(new BluetoothGattCharacteristic(
        UUID.nameUUIDFromBytes("auto-unlock".getBytes()), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    shadowOf(gatt).addDiscoverableService(service);
    // Reporting the connection runs service discovery and the write through the GATT callback.
    shadowOf(gatt).notifyConnection(mDoor.getAddress());

    assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(this::workQuery).getState());
    // The ids passed to setGeofences, joined by a newline.
    assertEquals("user-1\nphone-1", new String(shadowOf(gatt).getLatestWrittenBytes()));
    assertEquals("Door unlocked", notificationText());
    // The full log of one run in order, including the waiting states reached during setup.
    assertEquals(List.of("Auto unlock started", "Started scanning for devices",
        "Waiting to get in range", "Waiting out delay", "Found device", "Starting unlock", "Door unlocked",
        "Auto unlock exited"), loggedMessages());
    // The first logged event carries the geofence's unlockDelaySeconds, 1.0, as text.
    assertEquals("1.0", EventLog.getInstance(mApp).getEvents().get(0).toJsObject().getMap("additionalData").getString("delaySeconds"));
  }

  @Test
  public void cancelFromNotificationStopsScanningOfItsOwnWorker() throws Exception {
    // Captured before the second entry, so these belong to the worker started during setup.
    Notification older = notifications().get(0);
    UUID olderId = workQuery().get().get(0).getId();
    // Entering again queues a second worker, which adds a second scan callback.
    client.moveTo(mApp, 46.05, 14.5);
    idleUntil(() -> mScanner.getScanCallbacks().size() == 2);
    // Sends the older worker's first notification action, which is routed to that worker alone.
    older.actions[0].actionIntent.send();

    assertEquals(WorkInfo.State.CANCELLED, awaitWork(() -> WorkManager.getInstance(mApp).getWorkInfos(WorkQuery.fromIds(olderId))).getState());
    assertTrue(loggedMessages().contains("Unlock canceled"));
    // Only the newer worker is still scanning.
    assertEquals(1, mScanner.getScanCallbacks().size());
  }

  /**
   * WorkManager tags each request with its worker class name, so this finds every automatic-unlock
   * worker.
   */
  private ListenableFuture<List<WorkInfo>> workQuery() {
    return WorkManager.getInstance(mApp).getWorkInfosByTag(AutomaticSmartDoorWorker.class.getName());
  }

  /**
   * Delivers one result to every registered callback, so every running worker hears the door.
   */
  private void hearDoor(int rssi) {
    // Advertising data: length 7, type 9 (complete local name), the name.
    ScanResult result = new ScanResult(mDoor, ScanRecord.parseFromBytes("\7\11door-2".getBytes()), rssi, 0);
    for (ScanCallback callback : mScanner.getScanCallbacks()) {
      callback.onScanResult(0, result);
    }
  }

  private List<Notification> notifications() {
    return shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /**
   * Null when no notification is posted yet, which keeps idleUntil polls from failing.
   */
  private String notificationText() {
    return notifications().isEmpty() ? null : String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /**
   * Reads the messages back from the log file, in the order they were written.
   */
  private List<String> loggedMessages() {
    List<String> messages = new ArrayList<>();
    for (Event event : EventLog.getInstance(mApp).getEvents()) {
      messages.add(event.toJsObject().getString("message"));
    }
    return messages;
  }
}
