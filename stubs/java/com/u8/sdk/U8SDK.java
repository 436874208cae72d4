package com.u8.sdk;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the game SDK's core: holds the game's activity and the SDK parameters read from
 * assets/developer_config.properties.
 */
public class U8SDK {
    private static final U8SDK instance = new U8SDK();
    private Activity context;
    private SDKParams sdkParams;

    public static U8SDK getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        this.context = activity;
        Properties props = new Properties();
        try (InputStream in = activity.getAssets().open("developer_config.properties")) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.sdkParams = new SDKParams(props);
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }
}
