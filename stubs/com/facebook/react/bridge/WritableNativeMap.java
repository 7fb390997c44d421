// Stand-in for react-android's WritableNativeMap, which needs its JNI library: the same map in Java.
// In target/test-classes, it comes before the real class.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends JavaOnlyMap {
  // As the real one, gives nested arrays and maps as lists and hash maps.
  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = super.toHashMap();
    map.replaceAll((key, value) -> value instanceof ReadableArray ? ((ReadableArray) value).toArrayList()
        : value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
    return map;
  }
}
