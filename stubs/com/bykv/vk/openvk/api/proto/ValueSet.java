// Stand-in for the ad SDK's typed view of an event's values, read by index.
package com.bykv.vk.openvk.api.proto;

public interface ValueSet {
    int intValue(int key);

    String stringValue(int key);

    boolean booleanValue(int key);

    <T> T objectValue(int key, Class<T> type);
}
