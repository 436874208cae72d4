package com.u8.sdk;

/**
 * Stand-in for the game SDK's push plug-in interface: the methods its plug-ins implement.
 */
public interface IPush {
    void scheduleNotification(String msgs);

    void startPush();

    void stopPush();

    void addTags(String... tags);

    void removeTags(String... tags);

    void addAlias(String alias);

    void removeAlias(String alias);

    boolean isSupportMethod(String methodName);
}
