/*
 * Holds one geofence's settings (identifiers, center, radius, RSSI threshold, unlock delay and
 * controller IDs) and moves them across the React Native bridge. fromReadableMap checks a JS
 * object field by field and builds an instance, and toReadableMap writes one back under the same
 * keys. The second constructor copies center, radius, expiration and request ID from a Play
 * services Geofence. The static key constants are used in both directions, so renaming one changes
 * both the accepted input and the produced output.
 */
package si.ralnonex.city;

import com.facebook.react.bridge.AssertionException;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

public class AdcGeofence {
  /**
   * Property names of the JS geofence object; fromReadableMap and toReadableMap both use them, and
   * kGeofenceIdKey maps to requestId.
   */
  public static String kGeofenceIdKey = "geofenceId";
  public static String kPlaceIdKey = "placeId";
  public static String kControllerIdsKey = "controllerIds";
  public static String kLatitudeKey = "latitude";
  public static String kLongitudeKey = "longitude";
  public static String kRadiusKey = "radius";
  public static String kRequiredRssiKey = "requiredRssi";
  public static String kUnlockDelaySecondsKey = "unlockDelaySeconds";

  private double latitude;
  private double longitude;
  private float radius;
  /**
   * Only the Geofence constructor sets this; instances built by fromReadableMap keep the default
   * 0, and toReadableMap never writes it.
   */
  private long expirationTime;
  private String requestId;
  private String placeId;
  private int requiredRssi;
  private double delaySeconds;
  private List<String> controllerIds;

  public AdcGeofence() {}

  /**
   * Takes position, radius, expiration and request ID from the Geofence, and placeId stays null
   * because nothing here assigns it. The controller list is stored by reference, not copied.
   */
  public AdcGeofence(Geofence geofence, List<String> controllerIds, int requiredRssi, double delaySeconds) {
    this.controllerIds = controllerIds;

    latitude = geofence.getLatitude();
    longitude = geofence.getLongitude();
    radius = geofence.getRadius();
    expirationTime = geofence.getExpirationTime();
    requestId = geofence.getRequestId();
    this.requiredRssi = requiredRssi;
    this.delaySeconds = delaySeconds;
  }

  public static AdcGeofence fromReadableMap(ReadableMap jsObject) {
    // expectedKeys and expectedTypes are parallel arrays: entry i of one pairs with entry i of the
    // other, so a key added here needs its type at the same index.
    String[] expectedKeys = new String[] {
        kGeofenceIdKey,
        kPlaceIdKey,
        kControllerIdsKey,
        kLatitudeKey,
        kLongitudeKey,
        kRadiusKey,
        kRequiredRssiKey,
        kUnlockDelaySecondsKey
    };

    ReadableType[] expectedTypes = new ReadableType[] {
        ReadableType.String,
        ReadableType.String,
        ReadableType.Array,
        ReadableType.Number,
        ReadableType.Number,
        ReadableType.Number,
        ReadableType.Number,
        ReadableType.Number
    };

    // Each key is checked for presence before type, so a missing key raises NoSuchKeyException and
    // a present key of the wrong JS type raises UnexpectedNativeTypeException; the first failure
    // stops validation.
    for (int i = 0; i < expectedKeys.length; i++) {
      if (!jsObject.hasKey(expectedKeys[i])) {
        throw new NoSuchKeyException(String.format(
            "The geofence info object must contain a property called \"%s\"",
            expectedKeys[i]
        ));
      }

      if (jsObject.getType(expectedKeys[i]) != expectedTypes[i]) {
        throw new UnexpectedNativeTypeException(String.format(
            "Property %s was expected to have type %s",
            expectedKeys[i],
            expectedTypes[i]
        ));
      }
    }

    // A radius of 99.9 is rejected while 100 passes; the check uses the double before it is
    // narrowed to float below.
    if (jsObject.getDouble(kRadiusKey) < 100) {
      throw new AssertionException("Radius must be larger than or equal to 100m");
    }

    // The accepted range is -127 to 127 inclusive, so -127 passes and -128 throws.
    int requiredRssi = jsObject.getInt(kRequiredRssiKey);
    if (requiredRssi > 127 || requiredRssi < -127) {
      throw new AssertionException("RequiredRssi must be between 127 and -127");
    }

    ReadableArray controllerIdsArray = jsObject.getArray(kControllerIdsKey);
    // An empty array is rejected; duplicate IDs are kept as they appear.
    if (controllerIdsArray.size() == 0) {
      throw new AssertionException("ControllerIds must contain at least one string");
    }
    List<String> controllerIds = new ArrayList<>();
    for (int i = 0; i < controllerIdsArray.size(); i++) {
      // Every element must be a string; the error names the first bad index, e.g. ["a", 5] fails
      // at index 1.
      if (controllerIdsArray.getType(i) != ReadableType.String) {
        throw new UnexpectedNativeTypeException(
            String.format("Controller id with index %d was not a string", i)
        );
      }

      controllerIds.add(controllerIdsArray.getString(i));
    }

    AdcGeofence result = new AdcGeofence();
    result.requestId = jsObject.getString(kGeofenceIdKey);
    result.placeId = jsObject.getString(kPlaceIdKey);
    result.controllerIds = controllerIds;
    result.latitude = jsObject.getDouble(kLatitudeKey);
    result.longitude = jsObject.getDouble(kLongitudeKey);
    result.radius = (float)jsObject.getDouble(kRadiusKey);
    result.requiredRssi = requiredRssi;
    result.delaySeconds = jsObject.getDouble(kUnlockDelaySecondsKey);

    return result;
  }

  public List<String> getControllerIds() {
    return controllerIds;
  }
  public double getLatitude() { return latitude; }
  public double getLongitude() { return longitude; }
  public float getRadius() { return radius; }
  public long getExpirationTime() { return expirationTime; }
  public int getRequiredRssi() { return requiredRssi; }
  public double getDelaySeconds() { return delaySeconds; }
  public String getRequestId() { return requestId; }
  public String getPlaceId() { return placeId; }

  public ReadableMap toReadableMap() {
    WritableMap result = new WritableNativeMap();

    result.putString(AdcGeofence.kGeofenceIdKey, this.getRequestId());
    result.putString(AdcGeofence.kPlaceIdKey, this.getPlaceId());
    WritableArray controllerIds = new WritableNativeArray();
    for (String s : this.getControllerIds()) {
      controllerIds.pushString(s);
    }
    result.putArray(AdcGeofence.kControllerIdsKey, controllerIds);
    result.putDouble(AdcGeofence.kLatitudeKey, this.getLatitude());
    result.putDouble(AdcGeofence.kLongitudeKey, this.getLongitude());
    // Radius and the integer RSSI are written as JS numbers, which fromReadableMap accepts back as
    // ReadableType.Number.
    result.putDouble(AdcGeofence.kRadiusKey, this.getRadius());
    result.putDouble(AdcGeofence.kRequiredRssiKey, this.getRequiredRssi());
    result.putDouble(AdcGeofence.kUnlockDelaySecondsKey, this.getDelaySeconds());

    return result;
  }
}
