package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the push service's client (JPush SDK): the static calls the push plug-in makes.
 * It keeps push on/off, the device's tags and its alias in memory; it talks to no server.
 * getAllTags/getAlias answer at once here (the real client answers through its receiver).
 */
public class JPushInterface {
    private static boolean stopped = true;
    private static final Set<String> tags = new LinkedHashSet<>();
    private static String alias;

    public static synchronized void init(Context context) {
        stopped = false;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    public static synchronized void addTags(Context context, Set<String> add) {
        tags.addAll(add);
    }

    public static synchronized void deleteTags(Context context, Set<String> remove) {
        tags.removeAll(remove);
    }

    public static synchronized Set<String> getAllTags(Context context) {
        return new LinkedHashSet<>(tags);
    }

    public static synchronized void setAlias(Context context, String name) {
        alias = name;
    }

    public static synchronized void deleteAlias(Context context) {
        alias = null;
    }

    public static synchronized String getAlias(Context context) {
        return alias;
    }
}
