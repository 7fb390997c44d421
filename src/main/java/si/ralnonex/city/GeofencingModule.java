/*
 * React Native bridge and static helpers for automatic-unlock geofences. setGeofences validates
 * every entry through AdcGeofence and stores the normalised list as JSON in the "geofencing"
 * preferences. It stores the user ids alongside, then replaces the Play services registration. The
 * static getPreferences and getGeofences are shared with GeofenceBroadcastReceiver, which reads
 * what this class wrote. reregisterAllGeofences replays the stored list synchronously, so it must
 * run off the main thread.
 */
package si.ralnonex.city;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.JSONArguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * React Native bridge that keeps the geofences that open doors automatically, with the user's ids,
 * and registers them with Play services geofencing.
 */
public class GeofencingModule extends ReactContextBaseJavaModule {
  /**
   * Doubles as the module name JavaScript sees, through getName.
   */
  static final String LOG_TAG = "GeofencingModule";
  /**
   * Preference keys, read back by GeofenceBroadcastReceiver under these same names.
   */
  static final String kGeofencesKey = "geofences";
  static final String kUserIdKey = "user_id";
  static final String kUserDeviceIdKey = "user_device_id";

  /**
   * Package-private, so only CityPackage in this package creates it.
   */
  GeofencingModule(ReactApplicationContext context) {
    super(context);
  }

  /**
   * Checks every item first, so a bad one rejects and changes nothing; an empty array removes
   * every geofence.
   */
  @ReactMethod
  public void setGeofences(ReadableArray geofenceInfos, String userId, String userDeviceId, Promise promise) {
    try {
      List<AdcGeofence> geofences = new ArrayList<>();
      JSONArray jsonGeofences = new JSONArray();
      // Each entry is parsed and then serialised back through toReadableMap. What gets stored is
      // the normalised form, not the raw JavaScript map.
      for (int i = 0; i < geofenceInfos.size(); i++) {
        AdcGeofence geofence = AdcGeofence.fromReadableMap(geofenceInfos.getMap(i));
        geofences.add(geofence);
        jsonGeofences.put(new JSONObject(geofence.toReadableMap().toHashMap()));
      }

      // Preferences are written before registration is attempted. If registering then fails, the
      // promise rejects but the new list and ids stay stored, and the next reregisterAllGeofences
      // will use them.
      getPreferences(getReactApplicationContext()).edit()
          .putString(kGeofencesKey, jsonGeofences.toString())
          .putString(kUserIdKey, userId)
          .putString(kUserDeviceIdKey, userDeviceId)
          .apply();

      // The promise settles only once Play services answers. On success it gets the parsed list,
      // not the input array.
      register(getReactApplicationContext(), geofences).addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          Log.d(LOG_TAG, String.format("Registered %d geofences", geofences.size()));
          promise.resolve(toJsArray(geofences));
        } else {
          Log.e(LOG_TAG, "Failed to register geofences", task.getException());
          promise.reject(task.getException());
        }
      });
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to set geofences", e);
      promise.reject(e);
    }
  }

  /**
   * Resolves with the stored list. A JSONException from corrupt stored data rejects the promise.
   */
  @ReactMethod
  public void getGeofences(Promise promise) {
    try {
      promise.resolve(toJsArray(getGeofences(getReactApplicationContext())));
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to get geofences", e);
      promise.reject(e);
    }
  }

  /**
   * Registers the kept geofences again, as a reboot clears them, and waits for Play services'
   * answer; throws when registering fails.
   */
  public static void reregisterAllGeofences(Context context) throws Exception {
    // Tasks.await blocks and throws when the task fails, so a caller on the main thread would be
    // rejected by Play services.
    List<AdcGeofence> geofences = getGeofences(context);
    Log.d(LOG_TAG, String.format("Re-registering %d geofences", geofences.size()));
    Tasks.await(register(context, geofences));
  }

  /**
   * Both this module and the broadcast receiver must use this same file name to see one shared
   * list.
   */
  static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("geofencing", Context.MODE_PRIVATE);
  }

  /**
   * With nothing stored, the "[]" default yields an empty list, not an error.
   */
  static List<AdcGeofence> getGeofences(Context context) throws JSONException {
    ReadableArray geofenceInfos = JSONArguments.fromJSONArray(new JSONArray(getPreferences(context).getString(kGeofencesKey, "[]")));
    List<AdcGeofence> geofences = new ArrayList<>();
    for (int i = 0; i < geofenceInfos.size(); i++) {
      geofences.add(AdcGeofence.fromReadableMap(geofenceInfos.getMap(i)));
    }
    return geofences;
  }

  private static Task<Void> register(Context context, List<AdcGeofence> geofences) {
    // Request code 0 and the same explicit intent return the same PendingIntent on every call.
    // removeGeofences on it therefore clears everything earlier calls registered.
    GeofencingClient client = LocationServices.getGeofencingClient(context);
    // Play services fills in the event's extras, so the PendingIntent must be mutable.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        new Intent(context, GeofenceBroadcastReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
    );

    // An empty list only unregisters, which is how setGeofences with an empty array clears
    // everything.
    if (geofences.isEmpty()) {
      return client.removeGeofences(pendingIntent);
    }

    // INITIAL_TRIGGER_ENTER also fires an entry for a device that is already inside a geofence
    // when it is registered.
    GeofencingRequest.Builder request = new GeofencingRequest.Builder()
        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
    for (AdcGeofence geofence : geofences) {
      request.addGeofence(new Geofence.Builder()
          .setRequestId(geofence.getRequestId())
          .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
          .setExpirationDuration(Geofence.NEVER_EXPIRE)
          .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
          .build());
    }

    // continueWithTask runs the add even when the removal failed, and the returned task reports
    // the add's outcome.
    return client.removeGeofences(pendingIntent)
        .continueWithTask(task -> client.addGeofences(request.build(), pendingIntent));
  }

  /**
   * Builds the array JavaScript receives, in the list's order.
   */
  private static WritableArray toJsArray(List<AdcGeofence> geofences) {
    WritableArray result = new WritableNativeArray();
    for (AdcGeofence geofence : geofences) {
      result.pushMap(geofence.toReadableMap());
    }
    return result;
  }

  /**
   * The key under which JavaScript finds this module, which is the same string as LOG_TAG.
   */
  @NonNull
  @Override
  public String getName() {
    return LOG_TAG;
  }
}
