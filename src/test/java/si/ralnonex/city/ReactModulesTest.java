/*
 * Robolectric tests of the two bridge modules and of AdcGeofence validation. Modules are taken
 * from CityPackage by position. The info helper builds a valid geofence map that single tests then
 * break one field at a time. Geofence state is observed through the Play services client from the
 * test stubs.
 */
package si.ralnonex.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static si.ralnonex.stubs.AndroidHost.awaitWork;
import static si.ralnonex.stubs.AndroidHost.call;
import static si.ralnonex.stubs.PlayServicesStandIn.client;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.bridge.AssertionException;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UnexpectedNativeTypeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.ralnonex.city.event_log.EventLog;
import si.ralnonex.stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * A fresh package and context per test instance, so modules hold no state between tests.
   */
  private final List<?> mModules = new CityPackage().createNativeModules(new ReactApplicationContext(mApp));
  private final EventLogModule mEventLog = (EventLogModule) mModules.get(0);
  private final GeofencingModule mGeofencing = (GeofencingModule) mModules.get(1);

  /**
   * Every value except the controller ids is fixed: radius 150, required RSSI -60, delay 1 s. The
   * ids are Object varargs so a test can pass a non-string.
   */
  static JavaOnlyMap info(String id, double latitude, Object... controllerIds) {
    return JavaOnlyMap.of("geofenceId", id, "placeId", "place-" + id, "controllerIds", JavaOnlyArray.of(controllerIds),
        "latitude", latitude, "longitude", 14.5, "radius", 150.0, "requiredRssi", -60.0, "unlockDelaySeconds", 1.0);
  }

  @Test
  public void keepsEventsInOrderAndRejectsOneWithoutMessage() throws Exception {
    // A time of 1000.0 is given explicitly, so it is not replaced by the current time.
    call(promise -> mEventLog.logEvent(JavaOnlyMap.of("message", "Opened", "category", "app", "time", 1000.0), promise));
    // Missing a required message, so it is rejected and never written.
    Exception missing = (Exception) call(promise -> mEventLog.logEvent(JavaOnlyMap.of("category", "app"), promise));
    // Written directly to the same file the module reads, to check errors and additional data end
    // to end.
    EventLog.getInstance(mApp).logEvent("Door unlock failed", "auto-unlock", new IOException("gone"), Map.of("userId", "user-1"));

    ReadableArray events = (ReadableArray) call(mEventLog::getEvents);

    // Two events, because the rejected one was never written.
    assertEquals(2, events.size());
    assertEquals(1000.0, events.getMap(0).getDouble("time"), 0);
    assertEquals("Opened", events.getMap(0).getString("message"));
    // The stored error is the exception's toString, class name included.
    assertEquals("java.io.IOException: gone", events.getMap(1).getString("error"));
    assertEquals("user-1", events.getMap(1).getMap("additionalData").getString("userId"));
    assertTrue(missing.getMessage(), missing.getMessage().contains("\"message\""));
  }

  @Test
  public void rejectsEveryBrokenGeofenceRule() {
    // Checking stops at the first broken rule, so this map fails on placeId before any later key.
    assertRejected(NoSuchKeyException.class, "placeId", JavaOnlyMap.of("geofenceId", "g"));
    JavaOnlyMap broken = info("g", 46, "door");
    broken.putString("latitude", "46");
    assertRejected(UnexpectedNativeTypeException.class, "latitude", broken);
    broken = info("g", 46, "door");
    // 99.9 must be refused, so a radius this small is below the allowed range.
    broken.putDouble("radius", 99.9);
    assertRejected(AssertionException.class, "Radius", broken);
    broken = info("g", 46, "door");
    broken.putDouble("requiredRssi", -128);
    assertRejected(AssertionException.class, "RequiredRssi", broken);
    // No controller ids at all is rejected.
    assertRejected(AssertionException.class, "ControllerIds", info("g", 46));
    // A number at position 1 of controllerIds is reported with its index.
    assertRejected(UnexpectedNativeTypeException.class, "index 1", info("g", 46, "door", 2.0));
  }

  /**
   * Checks both the exception type and that its message names the broken field.
   */
  private static void assertRejected(Class<? extends RuntimeException> type, String text, ReadableMap info) {
    RuntimeException e = assertThrows(type, () -> AdcGeofence.fromReadableMap(info));
    assertTrue(e.getMessage(), e.getMessage().contains(text));
  }

  @Test
  public void keepsGeofencesAndRegistersThemAgainAtBoot() throws Exception {
    AndroidHost.startWorkManager(mApp);
    // Both entries are valid, so g1 and g2 are stored and registered.
    call(promise -> mGeofencing.setGeofences(
        JavaOnlyArray.of(info("g1", 46.05, "door-1"), info("g2", 46.1, "door-2")), "user-1", "phone-1", promise));
    // g4 has no controller ids, so the whole call rejects and g3 is neither stored nor registered.
    Exception rejected = (Exception) call(promise -> mGeofencing.setGeofences(
        JavaOnlyArray.of(info("g3", 46, "door-3"), info("g4", 46)), "user-1", "phone-1", promise));

    ReadableArray kept = (ReadableArray) call(mGeofencing::getGeofences);

    assertTrue(rejected.getMessage(), rejected.getMessage().contains("ControllerIds"));
    assertEquals(2, kept.size());
    // A stored entry comes back with exactly the keys that info produces.
    assertEquals(info("g2", 46.1).toHashMap().keySet(), kept.getMap(1).toHashMap().keySet());
    assertEquals(46.1, kept.getMap(1).getDouble("latitude"), 0);
    assertEquals("door-2", kept.getMap(1).getArray("controllerIds").getString(0));
    assertEquals(Set.of("g1", "g2"), client.geofences.keySet());

    // Clearing Play services' registrations is what a reboot does, which the boot broadcast below
    // then repairs.
    client.removeGeofences(List.of("g1", "g2"));
    mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

    // The boot broadcast schedules unique work named bootStartup, and re-registration happens in
    // that work.
    WorkInfo setup = awaitWork(() -> WorkManager.getInstance(mApp).getWorkInfosForUniqueWork("bootStartup"));
    assertEquals(WorkInfo.State.SUCCEEDED, setup.getState());
    // Both stored geofences are registered again after the boot.
    assertEquals(Set.of("g1", "g2"), client.geofences.keySet());
  }
}
