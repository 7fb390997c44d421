// Stand-in for the device (Robolectric plays it) and React Native's JavaScript side: the app's start
// (see README) does what they do at boot and prints what came back. Its helpers serve the tests.
package si.ralnonex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import si.ralnonex.city.CityPackage;
import si.ralnonex.city.EventLogModule;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
  // As androidx.startup does on a device.
  public static void startWorkManager(Context context) {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context,
        new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).setTaskExecutor(Executors.newSingleThreadExecutor()).build(),
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS
    );
  }

  /**
   * On a device the main looper runs by itself, but here each pass idles it by hand. The condition
   * is polled up to 1000 times, 20 ms apart, so about 20 seconds, before the AssertionError.
   */
  public static void idleUntil(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 1000 && !condition.call(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    if (!condition.call()) {
      throw new AssertionError("Timed out waiting");
    }
  }

  // As JavaScript calls a module: gives what it resolved, or an Exception with the rejection's message.
  public static Object call(Consumer<Promise> method) throws Exception {
    Object[] result = new Object[1];
    method.accept(new PromiseImpl(
        args -> result[0] = args[0],
        args -> result[0] = new Exception(((ReadableMap) args[0]).getString("message"))
    ));
    idleUntil(() -> result[0] != null);
    return result[0];
  }

  public static WorkInfo awaitWork(Callable<ListenableFuture<List<WorkInfo>>> query) throws Exception {
    idleUntil(() -> !query.call().get().isEmpty() && query.call().get().get(0).getState().isFinished());
    return query.call().get().get(0);
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    startWorkManager(app);
    // Grants every requested permission at once, where a device would ask the user for the
    // dangerous ones.
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    System.out.println("Boot setup work: " + awaitWork(() -> WorkManager.getInstance(app).getWorkInfosForUniqueWork("bootStartup")).getState());

    for (NativeModule module : new CityPackage().createNativeModules(new ReactApplicationContext(app))) {
      System.out.println("Module: " + module.getName());
      if (module instanceof EventLogModule) {
        System.out.println("EventLogModule.getEvents: " + call(((EventLogModule) module)::getEvents));
      }
    }
  }
}
