/*
 * Converts between the server's JSON and ZeroAdsInfo, and reads the update interval from a
 * separate answer shape. decodeAdsInfo and encodeAdsInfo use the same keys, so an encoded ad
 * decodes back to the same fields. That lets an ad be kept as JSON and marked shown in place with
 * markAdsInfoShowFlag.
 */
package com.lantavel.common.remotemodule.core.zero.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的JSON:
 * {"update_time": 60000}
 * {"id": "..", "title": "..", "desc": "..", "confirm": "..", "pkg": "..", "url": "..", "need_show": true}
 * 没有广告时为 {}
 */
public class ZeroRawDecoder {
    private static final String KEY_UPDATE_TIME = "update_time";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESC = "desc";
    private static final String KEY_CONFIRM = "confirm";
    private static final String KEY_PKG = "pkg";
    private static final String KEY_URL = "url";
    private static final String KEY_NEED_SHOW = "need_show";

    /**
     * The interval in ms, or -1 for a null object or one without it.
     */
    public static long decodeUpdateTime(JSONObject object) {
        if (null == object || !object.has(KEY_UPDATE_TIME))
            return -1;
        // A present but non-numeric value also yields -1 through the fallback; {"update_time":
        // 60000} gives 60000.
        return object.optLong(KEY_UPDATE_TIME, -1);
    }

    /**
     * The ad, or null for a null object or one without an ad.
     */
    public static ZeroAdsInfo decodeAdsInfo(JSONObject object) {
        // isNull is true both for a missing id and for a JSON null, so the empty answer {} decodes
        // to null.
        if (null == object || object.isNull(KEY_ID))
            return null;

        ZeroAdsInfo info = new ZeroAdsInfo();
        info.mAdsId = optString(object, KEY_ID);
        info.mTitle = optString(object, KEY_TITLE);
        info.mDesc = optString(object, KEY_DESC);
        info.mConfirm = optString(object, KEY_CONFIRM);
        info.mAdsPkg = optString(object, KEY_PKG);
        info.mAdsUrl = optString(object, KEY_URL);
        // A missing or non-boolean need_show counts as false.
        info.mNeedShow = object.optBoolean(KEY_NEED_SHOW, false);
        return info;
    }

    public static JSONObject encodeAdsInfo(ZeroAdsInfo info) {
        JSONObject object = new JSONObject();
        try {
            // put with a null value removes the key, so a null field is left out and decodes back
            // to null through optString below.
            object.put(KEY_ID, info.mAdsId);
            object.put(KEY_TITLE, info.mTitle);
            object.put(KEY_DESC, info.mDesc);
            object.put(KEY_CONFIRM, info.mConfirm);
            object.put(KEY_PKG, info.mAdsPkg);
            object.put(KEY_URL, info.mAdsUrl);
            object.put(KEY_NEED_SHOW, info.mNeedShow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Marks the ad as shown, so that it decodes with mNeedShow false.
     */
    public static void markAdsInfoShowFlag(JSONObject object) {
        if (null == object)
            return;
        try {
            // Only need_show is rewritten; the other fields keep their stored values.
            object.put(KEY_NEED_SHOW, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String optString(JSONObject object, String key) {
        // Without the isNull check optString would return an empty string for a missing key; here
        // a missing or null value stays null, while a non-string value comes back as its text.
        return object.isNull(key) ? null : object.optString(key);
    }
}
