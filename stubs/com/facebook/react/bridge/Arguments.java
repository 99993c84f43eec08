// Stand-in for React Native's bridge: the real one needs its native libraries, which cannot
// load on a JVM. Only the members that the project and its host call are here.
package com.facebook.react.bridge;

import java.util.List;

public class Arguments {
    public static WritableArray createArray() {
        return new WritableArray();
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }

    /** The host's conversion of a JavaScript array. */
    public static ReadableArray fromList(List<?> list) {
        return new ReadableArray(list);
    }
}
