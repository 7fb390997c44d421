/*
 * Turns a Play services geofence broadcast into queued background work. Only enter transitions
 * count. Each entered geofence is matched by request id against the list GeofencingModule keeps in
 * shared preferences. Each match becomes one AutomaticSmartDoorWorker run, and its input carries
 * that geofence's controllers, signal threshold and delay, plus the user's stored ids.
 */
package si.ralnonex.city;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Starts an automatic door unlock for each kept geofence that Play services reports entering.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
  /**
   * Tag for every log line this receiver writes.
   */
  private static final String TAG = "adc-city-geofence";

  @Override
  public void onReceive(Context context, Intent intent) {
    // fromIntent gives null for an intent that carries no geofencing data, so the null check comes
    // before any other call.
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    if (event == null || event.hasError() || event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
      Log.d(TAG, "Not a geofence entry");
      return;
    }

    try {
      SharedPreferences preferences = GeofencingModule.getPreferences(context);
      // The kept list is re-read from preferences on every broadcast. A geofence that Play
      // services still reports, but which setGeofences has since dropped, therefore matches
      // nothing and queues no work.
      for (AdcGeofence geofence : GeofencingModule.getGeofences(context)) {
        for (Geofence entered : event.getTriggeringGeofences()) {
          if (geofence.getRequestId().equals(entered.getRequestId())) {
            Log.d(TAG, String.format("Entered geofence %s, queueing unlock", geofence.getRequestId()));
            // These keys are the worker's input contract. The user ids are null when setGeofences
            // never stored them, and the delay is narrowed from double to float, so 1.0 stays 1.0.
            Data inputData = new Data.Builder()
                .putStringArray("controller_ids", geofence.getControllerIds().toArray(new String[0]))
                .putInt("required_rssi", geofence.getRequiredRssi())
                .putFloat("door_unlock_delay_seconds", (float) geofence.getDelaySeconds())
                .putString("user_id", preferences.getString(GeofencingModule.kUserIdKey, null))
                .putString("user_device_id", preferences.getString(GeofencingModule.kUserDeviceIdKey, null))
                .build();
            // An expedited request that finds no expedited quota left still runs, as ordinary
            // work, instead of being dropped.
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(AutomaticSmartDoorWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(inputData)
                .build());
          }
        }
      }
    } catch (Exception e) {
      // Any failure is logged and swallowed, so one bad kept entry cannot crash the broadcast,
      // although it stops the loop for the geofences after it.
      Log.e(TAG, "Failed to start automatic unlock", e);
    }
  }
}
