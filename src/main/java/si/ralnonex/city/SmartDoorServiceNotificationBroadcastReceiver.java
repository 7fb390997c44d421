/*
 * Routes a notification's "abort" broadcast to the running AutomaticSmartDoorWorker named by the
 * intent's worker_id extra, and ignores every other action.
 */
package si.ralnonex.city;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Takes the Cancel action of an automatic unlock's notification to the worker that posted it.
 */
public class SmartDoorServiceNotificationBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "smart-door-notification";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action is ignored, so this receiver can share an intent filter safely.
    if (!"abort".equals(intent.getAction())) {
      return;
    }

    String workerId = intent.getStringExtra("worker_id");
    // Null means no running worker is registered under this id, for example when it has already
    // finished; then nothing is aborted.
    AutomaticSmartDoorWorker worker = AutomaticSmartDoorWorker.runningWorkers.get(workerId);
    Log.d(TAG, String.format("Abort requested for worker %s, running: %b", workerId, worker != null));
    if (worker != null) {
      worker.requestUnlockAbort(context);
    }
  }
}
