/*
 * A value type for event log entries, converting to and from React Native maps. fromJsObject
 * validates the key types in one pass, requires message and category, and fills defaults for time,
 * error and additional data. toJsObject writes every key back, which lets EventLog store events as
 * JSON and rebuild them through fromJsObject.
 */
package si.ralnonex.city.event_log;

import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the event log: its time in milliseconds, message, category, error text if any and
 * additional string data, convertible to and from React Native maps.
 */
public class Event {
  /**
   * These strings are the map and JSON keys used on both the read and write paths. EventLog also
   * uses kTimeKey to repair the time.
   */
  public static String kTimeKey = "time";
  public static String kMessageKey = "message";
  public static String kCategoryKey = "category";
  public static String kErrorKey = "error";
  public static String kAdditionalDataKey = "additionalData";

  /**
   * Milliseconds since the epoch, held as a double because React Native numbers are doubles.
   */
  private final double mTime;
  private final String mMessage;
  private final String mCategory;
  private final String mError;
  private final Map<String, String> mAdditionalData;

  /**
   * Package-private and unvalidated. Outside this package, events come only through fromJsObject.
   */
  Event(double time, String message, String category, String error, Map<String, String> additionalData) {
    mTime = time;
    mMessage = message;
    mCategory = category;
    mError = error;
    mAdditionalData = additionalData;
  }

  /**
   * A missing time is now.
   */
  public static Event fromJsObject(ReadableMap jsObject) {
    // Parallel to expectedTypes; the keys after the first two are optional.
    String[] expectedKeys = new String[] {kMessageKey, kCategoryKey, kTimeKey, kErrorKey, kAdditionalDataKey};
    // Uses bridge types, so a JavaScript number of any kind counts as Number.
    ReadableType[] expectedTypes = new ReadableType[] {
        ReadableType.String, ReadableType.String, ReadableType.Number, ReadableType.String, ReadableType.Map
    };

    // Present keys are type-checked, whether required or optional, so a string "time" is rejected
    // rather than ignored.
    for (int i = 0; i < expectedKeys.length; i++) {
      if (isMissing(jsObject, expectedKeys[i])) {
        // Indexes 0 and 1 are message and category. A missing later key is allowed here and
        // defaulted below.
        if (i < 2) {
          throw new NoSuchKeyException(String.format(
              "The event object must contain a property called \"%s\"",
              expectedKeys[i]
          ));
        }
      } else if (jsObject.getType(expectedKeys[i]) != expectedTypes[i]) {
        throw new UnexpectedNativeTypeException(String.format(
            "Property %s was expected to have type %s",
            expectedKeys[i],
            expectedTypes[i]
        ));
      }
    }

    // Always a map, possibly empty, so toJsObject never has to handle null.
    Map<String, String> additionalData = new HashMap<>();
    if (!isMissing(jsObject, kAdditionalDataKey)) {
      for (Map.Entry<String, Object> entry : jsObject.getMap(kAdditionalDataKey).toHashMap().entrySet()) {
        // Null values pass and are stored as null. For example {"a": null} is accepted, but {"a":
        // 2} is rejected.
        if (entry.getValue() != null && !(entry.getValue() instanceof String)) {
          throw new UnexpectedNativeTypeException(
              String.format("Additional data property %s was not a string", entry.getKey())
          );
        }
        additionalData.put(entry.getKey(), (String) entry.getValue());
      }
    }

    // A missing time becomes the current time. A JavaScript-supplied time of 1000.0 is kept
    // exactly as 1000.0.
    return new Event(
        isMissing(jsObject, kTimeKey) ? System.currentTimeMillis() : jsObject.getDouble(kTimeKey),
        jsObject.getString(kMessageKey),
        jsObject.getString(kCategoryKey),
        isMissing(jsObject, kErrorKey) ? null : jsObject.getString(kErrorKey),
        additionalData
    );
  }

  /**
   * An explicit null counts the same as an absent key.
   */
  private static boolean isMissing(ReadableMap jsObject, String key) {
    return !jsObject.hasKey(key) || jsObject.isNull(key);
  }

  /**
   * Writes error even when it is null, and an empty additionalData map, so the output always has
   * all five keys.
   */
  public WritableMap toJsObject() {
    WritableMap result = new WritableNativeMap();

    result.putDouble(kTimeKey, mTime);
    result.putString(kMessageKey, mMessage);
    result.putString(kCategoryKey, mCategory);
    result.putString(kErrorKey, mError);
    WritableMap additionalData = new WritableNativeMap();
    for (Map.Entry<String, String> entry : mAdditionalData.entrySet()) {
      additionalData.putString(entry.getKey(), entry.getValue());
    }
    result.putMap(kAdditionalDataKey, additionalData);

    return result;
  }
}
