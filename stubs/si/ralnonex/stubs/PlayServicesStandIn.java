// Stand-in for Play services geofencing (it needs the Play services app), as Robolectric shadows: a
// client kept in memory that reports entering a geofence, and the GeofencingEvent that reads it.
package si.ralnonex.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayServicesStandIn {
  private static final String EXTRA_TRANSITION = "transition";
  private static final String EXTRA_GEOFENCE_ID = "geofence_id";

  public static final GeofencingClientStandIn client = new GeofencingClientStandIn();

  public static class GeofencingClientStandIn implements GeofencingClient {
    public final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> mPendingIntents = new LinkedHashMap<>();

    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
      for (Geofence geofence : request.getGeofences()) {
        geofences.put(geofence.getRequestId(), geofence);
        mPendingIntents.put(geofence.getRequestId(), pendingIntent);
      }
      // The task here is already complete and always succeeds, while Play services completes it
      // later and can fail it, for instance without location permission.
      return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
      mPendingIntents.values().removeIf(pendingIntent::equals);
      geofences.keySet().retainAll(mPendingIntents.keySet());
      return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeGeofences(List<String> requestIds) {
      geofences.keySet().removeAll(requestIds);
      mPendingIntents.keySet().removeAll(requestIds);
      return Tasks.forResult(null);
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
      // Gives null here, while Play services gives the key of its API.
      return null;
    }

    // Reports entering each kept geofence whose circle holds the position.
    public void moveTo(Context context, double latitude, double longitude) throws PendingIntent.CanceledException {
      for (Geofence geofence : geofences.values()) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, geofence.getLatitude(), geofence.getLongitude(), distance);
        // Sends enter on every call while inside a circle and ignores the transition types, expiry
        // and dwell asked for, where Play services reports a transition only when the boundary is
        // crossed.
        if (distance[0] <= geofence.getRadius()) {
          mPendingIntents.get(geofence.getRequestId()).send(context, 0, new Intent()
              .putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
              .putExtra(EXTRA_GEOFENCE_ID, geofence.getRequestId()));
        }
      }
    }
  }

  @Implements(LocationServices.class)
  public static class ShadowLocationServices {
    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
      return client;
    }

    @Resetter
    public static void reset() {
      client.geofences.clear();
      client.mPendingIntents.clear();
    }
  }

  @Implements(GeofencingEvent.class)
  public static class ShadowGeofencingEvent {
    private Intent mIntent;

    @Implementation
    protected static GeofencingEvent fromIntent(Intent intent) {
      GeofencingEvent event = Shadow.newInstanceOf(GeofencingEvent.class);
      ((ShadowGeofencingEvent) Shadow.extract(event)).mIntent = intent;
      return event;
    }

    @Implementation
    protected boolean hasError() {
      return !mIntent.hasExtra(EXTRA_TRANSITION);
    }

    @Implementation
    protected int getGeofenceTransition() {
      return mIntent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    @Implementation
    protected List<Geofence> getTriggeringGeofences() {
      return List.of(client.geofences.get(mIntent.getStringExtra(EXTRA_GEOFENCE_ID)));
    }
  }
}
