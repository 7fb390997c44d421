/*
 * Registers the app's JavaScript-facing native modules with React Native, and no views. The order
 * of the module list matters, because tests fetch the modules by position.
 */
package si.ralnonex.city;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands this app's native modules to React Native; it has no view managers.
 */
public class CityPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext context) {
    // Position is relied on: tests cast element 0 to EventLogModule and element 1 to
    // GeofencingModule, so reordering this list breaks those casts.
    return Arrays.asList(new EventLogModule(context), new GeofencingModule(context));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    // Returns an empty list rather than null, which React Native would not accept.
    return Collections.emptyList();
  }
}
