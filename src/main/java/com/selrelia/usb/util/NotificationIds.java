/*
 * Maps each string key to a stable number from one shared instance: new keys get 1, 2, 3 in order,
 * repeated keys reuse theirs.
 */
package com.selrelia.usb.util;

import java.util.HashMap;
import java.util.Map;

public class NotificationIds {

    private final Map<String, Integer> map = new HashMap<>();
    private int counter;
    private static NotificationIds instance = new NotificationIds();

    public static NotificationIds getInstance() {
        return instance;
    }

    public int getUniqueIdentifier(String id) {

        Integer value = map.get(id);
        if (value != null) {
            return value;
        }
        map.put(id, ++counter);

        return counter;
    }
}
