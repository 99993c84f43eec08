// Stand-in for React Native's bridge: the real one needs its native libraries, which cannot
// load on a JVM. Only the members that the project and its host call are here.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array from JavaScript, backed by a list. Numbers arrive as any Number. */
public class ReadableArray {
    final List<Object> values;

    ReadableArray(List<?> values) {
        this.values = new ArrayList<>(values);
    }

    public int size() {
        return values.size();
    }

    public String getString(int index) {
        return (String) values.get(index);
    }

    public int getInt(int index) {
        return ((Number) values.get(index)).intValue();
    }

    public WritableMap getMap(int index) {
        return (WritableMap) values.get(index);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
