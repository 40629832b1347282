/*
 * A process-wide list of device names that the connect screen's scan accepts. Callers add names,
 * and getSearchNames returns the live list itself.
 */
package com.brirafen.straykids.Helper;

import java.util.ArrayList;
import java.util.List;

/** The device names the connect screen scans for. */
public class BlueToothHelper {

    private static final BlueToothHelper instance = new BlueToothHelper();
    private final List<String> mSearchNames = new ArrayList<>();

    public static BlueToothHelper getInstance() {
        return instance;
    }

    public void addSearchName(String name) {
        // A name already in the list is not added again, so the list holds no duplicates.
        if (!mSearchNames.contains(name)) {
            mSearchNames.add(name);
        }
    }

    public List<String> getSearchNames() {
        return mSearchNames;
    }
}
