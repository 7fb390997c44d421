/*
 * Queues BootSetupWorker as expedited one-time work, falling back to regular work when out of
 * quota, whenever a broadcast reaches this receiver; the intent's action is not checked.
 */
package si.ralnonex.city;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

public class BootUpReceiver extends BroadcastReceiver {
  private static final String TAG = "adc-city-boot-up";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Device boot up received");

    Log.d(TAG, "Preparing work request");
    OneTimeWorkRequest bootRegisterRequest = new OneTimeWorkRequest.Builder(BootSetupWorker.class)
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .build();

    // The unique name with REPLACE cancels any queued or running "bootStartup" work, so repeated
    // broadcasts leave only the latest request.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "bootStartup",
        ExistingWorkPolicy.REPLACE,
        bootRegisterRequest
    );
    Log.d(TAG, "Worker queued");
  }
}
