/*
 * Exposes the app's EventLog to JavaScript as a React Native module named "EventLogModule".
 * getEvents returns the stored events as an array of JS objects, and logEvent parses a JS object
 * into an Event, stores it and resolves with that event's JS form. Both methods reject the promise
 * with any exception they catch.
 */
package si.ralnonex.city;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.List;

import si.ralnonex.city.event_log.Event;
import si.ralnonex.city.event_log.EventLog;

public class EventLogModule extends ReactContextBaseJavaModule {
  static final String LOG_TAG = "EventLogModule";

  EventLogModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void getEvents(Promise promise) {
    try {
      List<Event> events = EventLog
          .getInstance(getReactApplicationContext())
          .getEvents();

      WritableArray result = new WritableNativeArray();

      // Conversion stops at the first event whose toJsObject throws; the promise is then rejected
      // and no partial array is returned.
      for (Event e : events) {
        ReadableMap jsEvent = e.toJsObject();

        result.pushMap(jsEvent);
      }

      promise.resolve(result);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to get events", e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void logEvent(ReadableMap eventJsObject, Promise promise) {
    try {
      Event e = Event.fromJsObject(eventJsObject);
      EventLog.getInstance(getReactApplicationContext()).logEvent(e);
      promise.resolve(e.toJsObject());
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to log event", e);
      promise.reject(e);
    }
  }

  @NonNull
  @Override
  public String getName() {
    // This string is the name JavaScript uses to look up the module.
    return LOG_TAG;
  }
}
