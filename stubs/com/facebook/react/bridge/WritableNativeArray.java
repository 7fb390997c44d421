// Stand-in for react-android's WritableNativeArray, which needs its JNI library: the same array in
// Java, like WritableNativeMap.
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {}
