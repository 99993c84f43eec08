// Stand-in for React Native's ReactPackage: the real bridge needs its native libraries, which
// cannot load on a JVM. Only the member that the project calls is here.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
