package si.ralnonex.city.event_log;

import android.content.Context;

import com.facebook.react.bridge.JSONArguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's event log: one JSON object a line in a private file, so what workers log is there for
 * JavaScript later, also after a restart. All instances share the file under one lock.
 */
public class EventLog {
  private static final String FILE_NAME = "event_log.jsonl";

  private final File mFile;

  private EventLog(Context context) {
    // In the app's private files directory, which outlasts app restarts.
    mFile = new File(context.getFilesDir(), FILE_NAME);
  }

  public static EventLog getInstance(Context context) {
    // Returns a new object on each call. The lock on EventLog.class, not the instance, keeps
    // readers and writers apart.
    return new EventLog(context);
  }

  public List<Event> getEvents() {
    List<Event> events = new ArrayList<>();

    synchronized (EventLog.class) {
      // No file means nothing has been logged yet.
      if (!mFile.exists()) {
        return events;
      }

      try (BufferedReader reader = new BufferedReader(new FileReader(mFile))) {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          // One unreadable or invalid line makes the whole read fail with an exception.
          JSONObject json = new JSONObject(line);
          WritableMap jsObject = (WritableMap) JSONArguments.fromJSONObject(json);
          // fromJSONObject narrows long numbers to int, so the time is read again.
          jsObject.putDouble(Event.kTimeKey, json.getDouble(Event.kTimeKey));
          events.add(Event.fromJsObject(jsObject));
        }
      } catch (IOException | JSONException e) {
        throw new RuntimeException("Failed to read the event log", e);
      }
    }

    return events;
  }

  public void logEvent(Event event) {
    synchronized (EventLog.class) {
      // Opened for appending, so each call adds one line after the earlier ones.
      try (FileWriter writer = new FileWriter(mFile, true)) {
        // org.json escapes newlines inside strings, so each event stays on one line.
        writer.write(new JSONObject(event.toJsObject().toHashMap()) + "\n");
      } catch (IOException e) {
        throw new RuntimeException("Failed to write the event log", e);
      }
    }
  }

  public void logEvent(String message, String category, Map<String, String> additionalData) {
    logEvent(new Event(System.currentTimeMillis(), message, category, null, additionalData));
  }

  public void logEvent(String message, String category, Exception error, Map<String, String> additionalData) {
    // error must not be null. Its toString gives the class name and message, e.g.
    // "java.io.IOException: gone".
    logEvent(new Event(System.currentTimeMillis(), message, category, error.toString(), additionalData));
  }
}
