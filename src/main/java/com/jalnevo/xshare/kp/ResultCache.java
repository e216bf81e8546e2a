package com.jalnevo.xshare.kp;

import java.util.LinkedHashMap;
import java.util.Map;

import ble.advertise.GroupController;
import ble.advertise.ScanRecordKey;

/**
 * {@link LinkedHashMap} keeping at most the 64 most recently inserted {@link ScanRecordKey} entries.
 */
public class ResultCache
        extends LinkedHashMap<ScanRecordKey, GroupController.CachedResult> {
    private static final long serialVersionUID = -6943133633148692261L;

    public ResultCache() {
        // Access order is false, so eviction follows insertion order and reading an entry never
        // refreshes it.
        super(8, 0.75f, false);
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<ScanRecordKey, GroupController.CachedResult> eldest) {
        // Checked after each insert, so adding a 65th entry drops the eldest one.
        return size() > 64;
    }
}
