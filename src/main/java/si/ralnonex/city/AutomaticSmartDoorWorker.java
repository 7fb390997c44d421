/*
 * Runs one automatic door unlock as WorkManager background work. The constructor reads the input
 * Data (controller IDs, user and device IDs, RSSI threshold, unlock delay), prepares the
 * BLE-backed SmartDoorService and the event log, and creates the notification channel in the first
 * worker of the process. doWork promotes itself to foreground with a notification carrying a
 * Cancel action, hands an unlock request to SmartDoorService, and turns each reported state into
 * notification text and an event-log entry. onStopped and requestUnlockAbort both end the unlock
 * through SmartDoorService.abortUnlock.
 */
package si.ralnonex.city;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import si.ralnonex.ble.BleManager;
import si.ralnonex.city.event_log.EventLog;
import si.ralnonex.smartdevice.DoorUnlockRequestSettings;
import si.ralnonex.smartdevice.SmartDoorService;

public class AutomaticSmartDoorWorker extends Worker {
  private final static String TAG = "auto-smart-door-worker";
  private final static String CHANNEL_ID = "adc-smart-door";
  /**
   * Upper bound for IDs from getNextNotificationId; the modulo wraps the counter so IDs never
   * exceed this.
   */
  private final static int MAX_NOTIFICATION_ID = 100;
  private static int lastNotificationId = 0;
  private static Lock notificationIdLock = new ReentrantLock();
  /**
   * Static and checked only in the constructor, so only the first worker constructed in the
   * process creates the channel.
   */
  private static boolean mChannelCreated = false;
  // Running workers by id, so the notification's Cancel can reach its worker.
  static final Map<String, AutomaticSmartDoorWorker> runningWorkers = new ConcurrentHashMap<>();

  private Data mInputData;
  private SmartDoorService mSmartDoorService;
  private NotificationManagerCompat mNotificationManager;
  private final int mNotificationId;
  private EventLog mEventLog;
  private Map<String, String> mEventLogAdditionalData;

  private static final String ACTION_ABORT = "abort";

  /**
   * Synchronized on the class so two workers built at once cannot read the same counter. From 0
   * the results are 2, 4, …, 98, then (99 % 100) + 1 = 100, then (101 % 100) + 1 = 2 again, so
   * only even values from 2 to 100 occur and each repeats every 50 calls.
   */
  private static synchronized int getNextNotificationId() {
    lastNotificationId = ((lastNotificationId + 1) % MAX_NOTIFICATION_ID) + 1;
    return lastNotificationId;
  }

  public AutomaticSmartDoorWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);

    Log.d(TAG, String.format("Creating automatic smart door worker %s", getId()));

    mNotificationId = getNextNotificationId();
    Log.d(TAG, String.format("Automatic door worker with id %s assigned notification id %d", getId(), mNotificationId));

    // Everything that can fail is set up inside this try; an exception is only logged, leaving the
    // fields after the failing step null, and doWork returns failure when mEventLog is null.
    try {
      mNotificationManager = NotificationManagerCompat.from(context);
      mSmartDoorService = new SmartDoorService(new BleManager(context));
      mInputData = workerParams.getInputData();
      mEventLog = EventLog.getInstance(context);
      String[] controllerIds = mInputData.getStringArray("controller_ids");
      String userId = mInputData.getString("user_id");
      String userDeviceId = mInputData.getString("user_device_id");

      // This map, with a random UUID per worker, is attached to every event this worker logs, so
      // entries of one run can be told apart from concurrent runs. Its defaults of -50 and 0 match
      // those doWork uses.
      mEventLogAdditionalData = new HashMap<>();
      mEventLogAdditionalData.put("id", UUID.randomUUID().toString());
      mEventLogAdditionalData.put("rssi", Integer.toString(mInputData.getInt("required_rssi", -50)));
      mEventLogAdditionalData.put("delaySeconds", Float.toString(mInputData.getFloat("door_unlock_delay_seconds", 0.f)));
      mEventLogAdditionalData.put("controllers", String.join(", ", controllerIds));
      mEventLogAdditionalData.put("userId", userId);
      mEventLogAdditionalData.put("userDeviceId", userDeviceId);

      mEventLog.logEvent("Auto unlock started", "auto-unlock", mEventLogAdditionalData);
    } catch (Exception e) {
      Log.e(TAG, "Failed to initialize components:", e);
    }

    // The channel uses IMPORTANCE_HIGH; channels exist only from Android O, so older versions skip
    // creation but still set the flag.
    if (!mChannelCreated) {
      mChannelCreated = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        CharSequence name = CHANNEL_ID;
        String description = "Notification channel for ADC smart door notifications";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);

        mNotificationManager.createNotificationChannel(channel);
      }
    }

    Log.d(TAG, "Created automatic smart door worker");
  }

  @Override
  public void onStopped() {
    Log.d(TAG, String.format("Automatic door worker id %s stopping", getId()));
    if (mSmartDoorService != null) {
      mSmartDoorService.abortUnlock();
    }
    super.onStopped();
  }

  /**
   * Stops the BLE unlock first, then cancels this work by ID, after which WorkManager calls
   * onStopped and aborts once more, and logs the cancellation with this run's data.
   */
  public void requestUnlockAbort(Context context) {
    mSmartDoorService.abortUnlock();
    WorkManager.getInstance(context).cancelWorkById(getId());
    EventLog.getInstance(context).logEvent("Unlock canceled", "auto-unlock", mEventLogAdditionalData);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    Context context = getApplicationContext();

    // The abort intent targets SmartDoorServiceNotificationBroadcastReceiver and carries the
    // worker's UUID string, the same key runningWorkers uses.
    Intent abortIntent = new Intent(context, SmartDoorServiceNotificationBroadcastReceiver.class);
    abortIntent.setAction(ACTION_ABORT);
    abortIntent.putExtra("worker_id", getId().toString());

    IconCompat abortNotificationIcon = IconCompat.createWithResource(context, R.mipmap.ic_notification);
    // Using mNotificationId as request code keeps each worker's PendingIntent separate;
    // FLAG_UPDATE_CURRENT replaces the extras of a matching one, so a reused notification ID
    // carries the newest worker ID.
    PendingIntent abortPendingIntent = PendingIntent.getBroadcast(
        context,
        mNotificationId,
        abortIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationCompat.Action abortAction = new NotificationCompat.Action.Builder(
        abortNotificationIcon,
        "Cancel",
        abortPendingIntent
    ).build();

    // Ongoing, with immediate foreground-service behavior, so the notification shows at once and
    // cannot be swiped away while the unlock runs.
    return new NotificationCompat.Builder(context, CHANNEL_ID)
        .setContentTitle("ADC smart door")
        .setSmallIcon(R.mipmap.ic_notification)
        .setOngoing(true)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(abortAction)
        .setPriority(NotificationCompat.PRIORITY_HIGH);
  }

  @NonNull
  @Override
  public ForegroundInfo getForegroundInfo() {
    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
    notificationBuilder.setContentText("Scanning for door #1");

    // The constructor form that takes a foreground service type exists from Android Q; earlier
    // versions use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new ForegroundInfo(
          mNotificationId,
          notificationBuilder.build(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
      );
    } else {
      return new ForegroundInfo(mNotificationId, notificationBuilder.build());
    }
  }

  @NonNull
  @Override
  public Result doWork() {
    Log.d(TAG, "Starting work");
    // A null event log means constructor setup failed, so the work ends before touching the other
    // components.
    if (mEventLog == null) {
      return Result.failure();
    }
    // Registered before any waiting so the worker can be looked up by ID for the rest of doWork;
    // it is removed just before returning.
    runningWorkers.put(getId().toString(), this);

    ForegroundInfo foregroundInfo = getForegroundInfo();

    try {
      Log.d(TAG, "calling setForegroundAsync");
      // get() blocks until WorkManager has promoted the work to a foreground service, and a 1.5 s
      // sleep follows before the unlock starts. Each failure here is only logged and the unlock
      // still proceeds.
      setForegroundAsync(foregroundInfo).get();
      Log.d(TAG, "setForegroundAsync finished");
      Thread.sleep(1500);
    } catch (IllegalStateException e) {
      Log.e(TAG, "Failed to setForegroundAsync, continuing anyway...", e);
    } catch (ExecutionException e) {
      Log.e(TAG, "Failed to start foreground service, continuing anyway...", e);
    } catch (InterruptedException e) {
      Log.e(TAG, "Waiting for foreground service start was interrupted, continuing anyway...", e);
    }

    // One builder is shared by every state callback; each update overwrites its text and reposts
    // under the same notification ID, replacing the shown content.
    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

    String[] controllerIds = mInputData.getStringArray("controller_ids");
    String userId = mInputData.getString("user_id");
    String userDeviceId = mInputData.getString("user_device_id");
    // Defaults are -50 for RSSI and 0 s for the delay when the key is absent.
    int minRequiredRssi = mInputData.getInt("required_rssi", -50);
    float minDoorUnlockDelaySeconds = mInputData.getFloat("door_unlock_delay_seconds", 0.f);

    try {
      DoorUnlockRequestSettings.Builder builder = new DoorUnlockRequestSettings.Builder();

      for (String controllerId : controllerIds) {
        builder.addControllerId(controllerId);
      }

      DoorUnlockRequestSettings unlockRequestSettings = builder
          .setUserId(userId)
          .setUserDeviceId(userDeviceId)
          .setMinRequiredRSSI(minRequiredRssi)
          .addControllerIds(Arrays.asList(controllerIds))
          .setMinDoorUnlockDelayInSeconds(minDoorUnlockDelaySeconds)
          .setServiceUuid(ParcelUuid.fromString("2a35fd84-3cde-4e38-8f37-6d866f05d0ac"))
          .setCharacteristicName("auto-unlock")
          .build();

      mSmartDoorService.unlockDoor(
          unlockRequestSettings,
          state -> {
            // Every state is logged, and all but WaitingOutDelay also update the notification;
            // WaitingOutDelay keeps the text of the previous state.
            switch (state) {
              case Scanning:
                notificationBuilder.setContentText("Scanning for devices...");
                mEventLog.logEvent("Started scanning for devices", "auto-unlock", mEventLogAdditionalData);
                mNotificationManager.notify(mNotificationId, notificationBuilder.build());
              break;
              case Connecting:
                notificationBuilder.setContentText("Found device, connecting...");
                mEventLog.logEvent("Found device", "auto-unlock", mEventLogAdditionalData);
                mNotificationManager.notify(mNotificationId, notificationBuilder.build());
              break;
              case WaitingToGetInRange:
                notificationBuilder.setContentText("Waiting to get in range");
                mEventLog.logEvent("Waiting to get in range", "auto-unlock", mEventLogAdditionalData);
                mNotificationManager.notify(mNotificationId, notificationBuilder.build());
              break;
              case WaitingOutDelay:
                mEventLog.logEvent("Waiting out delay", "auto-unlock", mEventLogAdditionalData);
              break;
              case DiscoveringServices:
                notificationBuilder.setContentText("Unlocking door");
                mEventLog.logEvent("Starting unlock", "auto-unlock", mEventLogAdditionalData);
                mNotificationManager.notify(mNotificationId, notificationBuilder.build());
              break;
              case Finished:
                notificationBuilder.setContentText("Door unlocked");
                mEventLog.logEvent("Door unlocked", "auto-unlock", mEventLogAdditionalData);
                mNotificationManager.notify(mNotificationId, notificationBuilder.build());
              break;
              default:
              break;
            }
          }
      );
    } catch (Exception e) {
      Log.e(TAG, "Failed to unlock door", e);
      mEventLog.logEvent("Door unlock failed", "auto-unlock", e, mEventLogAdditionalData);
    }

    Log.d(TAG, "Delaying");

    try {
      // A fixed 5 s wait after unlockDoor returns or throws, before the run is logged as exited
      // and unregistered.
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      Log.e(TAG, "Delay exited early:", e);
      mEventLog.logEvent("Auto unlock exited early", "auto-unlock", e, mEventLogAdditionalData);
    }

    mEventLog.logEvent("Auto unlock exited", "auto-unlock", mEventLogAdditionalData);
    Log.d(TAG, "Exiting");
    runningWorkers.remove(getId().toString());

    // Success once set up, so WorkManager never retries a failed unlock.
    return Result.success();
  }
}
