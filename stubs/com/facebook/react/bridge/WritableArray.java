// Stand-in for React Native's bridge: the real one needs its native libraries, which cannot
// load on a JVM. Only the members that the project and its host call are here.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ReadableArray {
    WritableArray() {
        super(new ArrayList<>());
    }

    public void pushMap(WritableMap map) {
        values.add(map);
    }
}
