/*
 * Returns one device identifier per app install: the first call takes it from saved prefs, else
 * from Settings.Secure ANDROID_ID, else from a random UUID, saves it, and caches it in a static
 * field for later calls.
 */
package com.valrara.chunyu.manager;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.valrara.chunyu.preference.PrefsUtil;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfo {

    private static final String KEY_DEVICE_ID = "prefs_device_id";

    private static String deviceId;

    /**
     * 设备标识：优先使用 ANDROID_ID，取不到时生成一个并保存，之后一直使用同一个值
     */
    public static synchronized String getDeviceId(Context context) {
        // Once a non-empty id is cached, prefs and Settings are never read again in this process;
        // synchronized stops two first calls from each saving a different random id.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        String id = PrefsUtil.getString2(context, KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                id = null;
            }
            if (TextUtils.isEmpty(id)) {
                // A UUID string without its four dashes is 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
            }
            PrefsUtil.putString2(context, KEY_DEVICE_ID, id);
        }
        deviceId = id;
        return deviceId;
    }
}
