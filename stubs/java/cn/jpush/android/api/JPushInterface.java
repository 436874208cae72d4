package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service's client. Shell until the push issue fills it.
 */
public class JPushInterface {
}
