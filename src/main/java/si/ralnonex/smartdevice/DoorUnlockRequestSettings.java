package si.ralnonex.smartdevice;

import android.os.ParcelUuid;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one door unlock needs: the controllers that may open it, how close and how late, the BLE
 * service and characteristic to write to, and the user's ids to write. Each controller id is kept
 * once, however often it is added.
 */
public class DoorUnlockRequestSettings {
  /**
   * Keeps the ids in the order they were first added.
   */
  final Set<String> controllerIds = new LinkedHashSet<>();
  String userId;
  String userDeviceId;
  /**
   * In dBm. A scan result at or above it counts as in range, e.g. -60 lets -50 through but not
   * -80.
   */
  int minRequiredRssi;
  /**
   * Counted from when unlockDoor starts, not from when the door is found.
   */
  float minDoorUnlockDelaySeconds;
  ParcelUuid serviceUuid;
  /**
   * The characteristic's UUID is derived from this name with UUID.nameUUIDFromBytes.
   */
  String characteristicName;

  public static class Builder {
    private final DoorUnlockRequestSettings mSettings = new DoorUnlockRequestSettings();

    public Builder addControllerId(String id) { mSettings.controllerIds.add(id); return this; }
    public Builder addControllerIds(Collection<String> ids) { mSettings.controllerIds.addAll(ids); return this; }
    public Builder setUserId(String id) { mSettings.userId = id; return this; }
    public Builder setUserDeviceId(String id) { mSettings.userDeviceId = id; return this; }
    public Builder setMinRequiredRSSI(int rssi) { mSettings.minRequiredRssi = rssi; return this; }
    public Builder setMinDoorUnlockDelayInSeconds(float seconds) { mSettings.minDoorUnlockDelaySeconds = seconds; return this; }
    public Builder setServiceUuid(ParcelUuid uuid) { mSettings.serviceUuid = uuid; return this; }
    public Builder setCharacteristicName(String name) { mSettings.characteristicName = name; return this; }

    /**
     * Returns the builder's own object, not a copy, so later builder calls still change it.
     */
    public DoorUnlockRequestSettings build() {
      return mSettings;
    }
  }
}
