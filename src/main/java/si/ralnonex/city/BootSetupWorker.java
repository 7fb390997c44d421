/*
 * Re-registers geofences after device boot by calling GeofencingModule.reregisterAllGeofences,
 * running as WorkManager work queued by BootUpReceiver. The constructor creates the "general"
 * notification channel, getForegroundInfo supplies the low-priority setup notification WorkManager
 * shows when it runs this work in the foreground, and doWork reports the call's outcome as the
 * work result.
 */
package si.ralnonex.city;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BootSetupWorker extends Worker {
  /**
   * Fixed ID, so every run reuses the same notification instead of adding a new one.
   */
  private static final int NOTIFICATION_ID = 66797984;
  private static final String NOTIFICATION_CHANNEL_ID = "general";
  private static final String NOTIFICATION_CHANNEL_NAME = "General";
  private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Notification channel for miscellaneous notifications";
  private static final String TAG = "city-boot-setup-worker";

  private Context mContext;
  private NotificationManagerCompat mNotificationManager;

  public BootSetupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
    mContext = context;

    mNotificationManager = NotificationManagerCompat.from(context);

    // Runs on each construction; channels exist only from Android O.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          NOTIFICATION_CHANNEL_ID,
          NOTIFICATION_CHANNEL_NAME,
          NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);

      mNotificationManager.createNotificationChannel(channel);
    }
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    Context context = getApplicationContext();

    return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        .setContentTitle("ADC City setup")
        .setSmallIcon(R.mipmap.ic_notification)
        .setOngoing(true)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(NotificationCompat.PRIORITY_MIN);
  }

  @NonNull
  @Override
  public ForegroundInfo getForegroundInfo() {
    NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
        .setContentText("Setting up automatic unlocking");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new ForegroundInfo(
          NOTIFICATION_ID,
          notificationBuilder.build(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
      );
    } else {
      return new ForegroundInfo(NOTIFICATION_ID, notificationBuilder.build());
    }
  }

  @Override
  public void onStopped() {
    Log.d(TAG, String.format("Boot setup worker %s stopping", this.getId()));
    super.onStopped();
  }

  @NonNull
  @Override
  public Result doWork() {
    Log.d(TAG, String.format("Boot setup worker %s starting work", this.getId()));

    // Any exception ends the work as failure, which WorkManager does not retry; success only means
    // the call returned without throwing.
    try {
      GeofencingModule.reregisterAllGeofences(mContext);
    } catch (Exception e) {
      Log.e(TAG, "Something went wrong when re-registering geofences", e);
      return Result.failure();
    }

    return Result.success();
  }
}
