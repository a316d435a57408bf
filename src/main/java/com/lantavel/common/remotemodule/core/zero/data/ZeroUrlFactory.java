/*
 * Builds the request URLs for the zero ads and update-time endpoints, and turns such URLs back
 * into short cache keys. Request URLs put endpoint-specific query parameters first, then device
 * and app parameters, which are read once and cached in static fields; the whole string is then
 * percent-encoded. The key helpers match a URL against the two endpoint prefixes and rebuild a key
 * from its appid and type parameters only, so URLs that differ in any other parameter map to the
 * same key.
 */
package com.lantavel.common.remotemodule.core.zero.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.lantavel.common.remotemodule.core.utils.RemoteParamsUtils;
import com.lantavel.common.remotemodule.core.utils.Utils;
import com.lantavel.common.utilsmodule.AppUtils;

import java.net.URI;
import java.net.URL;

/**
 * 拼装获取zero信息 Url
 *
 */
public class ZeroUrlFactory {
    private static final String TAG = ZeroUrlFactory.class.getSimpleName();

    // Url 前缀
    private static final String ZERO_SERVER = "http://ads.server.example";
    /**
     * Both endpoints share this prefix and differ only in the last segment, which is why
     * getKeyFromUrl and getUrlType can tell them apart with startsWith.
     */
    private static final String ZERO_API_PREFIX = "/api/zero/";

    // 获取 zero 广告内容接口路径
    private static final String ZERO_API_GET_ADS = ZERO_SERVER + ZERO_API_PREFIX + "ads";
    // 获取 zero 广告资源更新时间
    private static final String ZERO_API_GET_UPDATE_TIME = ZERO_SERVER + ZERO_API_PREFIX + "updatetime";

    /************************** 接口路径 SEGMENT ******************************************/
    // 当前Url类型
    public static final String ZERO_API_TYPE_GET_ADS = "ads";
    // 当前Url类型
    public static final String ZERO_API_TYPE_GET_UPDATE_TIME = "updatetime";
    // 当前Url类型
    public static final String ZERO_API_TYPE_UNKNOWN = "unknown";

    /************************** 参数 ***********************************************/
    // 终端设备id 将macAddress作为 deviceId
    private static final String PARAM_DEVICE_ID = "device_id";
    // 终端设备型号
    private static final String PARAM_DEVICE_NAME = "device_name";
    // 终端所使用的操作系统版本
    private static final String PARAM_OS_VER = "os_ver";
    // 终端屏幕的大小和分辨率
    private static final String PARAM_DISPLAY = "display";
    // 设置当前包名
    private static final String PARAM_APP_PKG = "app_pkg";
    // 设置应用版本号
    private static final String PARAM_APP_VER = "app_ver";
    // 设置应用升级版本号/具体软件编码
    private static final String PARAM_APP_CODE = "app_code";
    // 国家编码的值
    private static final String PARAM_COUNTRY = "country";
    // 描述设备日安装时间
    private static final String PARAM_USERDATE = "userdate";

    // 接口请求URL通用参数
    private static final String PARAM_APPID = "appid";
    // 广告类型
    private static final String PARAM_TYPE = "type";
    // 唯一id
    private static final String PARAM_ID = "id";
    // 是否购买
    private static final String PARAM_BUY = "buy";
    // 当前主题
    private static final String PARAM_THEME = "theme";
    // 主题数量
    private static final String PARAM_THEME_NUM = "theme_num";
    /*************************** 参数 SEGMENT **********************************************/

    private static final String WITH_PARAM = "?";
    private static final String AND_PARAM = "&";
    private static final String VALUE = "=";

    /************************** 通用参数 ***********************************************/
    private static String sMacAddress = null;
    /**
     * Process-wide cache filled by getCommonParams and read by addCommonParams; sMacAddress
     * doubles as the "already loaded" flag.
     */
    private static String sDeviceName = null;
    private static String sCountry = null;
    private static String sDisplay = null;
    private static String sOsVer = null;
    private static String sAppVer = null;
    private static String sAppCode = null;
    private static String sAppPkg = null;


    /**
     * 通过参数拼装key
     * @param appId appId
     * @param type type GET ADS时使用
     * @return key
     */
    public static String assembleGetAdsUrlKey(String appId, String type) {
        // The key is the ads endpoint followed by "?&", e.g. appId "a1", type "b" gives
        // ".../api/zero/ads?&appid=a1&type=b". getKeyFromUrl produces keys through this method, so
        // any change here changes every stored key.
        return ZERO_API_GET_ADS + WITH_PARAM
                + AND_PARAM + PARAM_APPID + VALUE + appId
                + AND_PARAM + PARAM_TYPE + VALUE + type;
    }

    /**
     * 通过参数拼装key
     * @param appId appId
     * @return key
     */
    public static String assembleGetUpdateTimeUrlKey(String appId) {
        // Same shape as the ads key, e.g. appId "a1" gives ".../api/zero/updatetime?&appid=a1".
        return ZERO_API_GET_UPDATE_TIME + WITH_PARAM
                + AND_PARAM + PARAM_APPID + VALUE + appId;
    }

    /**
     * 从拼装好的url中提取key值
     * @param url url
     * @return key
     */
    public static String getKeyFromUrl(String url) {
        String key = null;
        // Empty input, a URL that matches neither endpoint, or a parse error all leave the key
        // null.
        if (!Utils.isStringNull(url)) {
            try {
                if (url.startsWith(ZERO_API_GET_ADS)) {
                    // ads url
                    Uri uri = Uri.parse(url);
                    // getQueryParameter reads parameters by name and decodes them, so the order of
                    // parameters and the encoding done in encodeRequestUrl do not affect the key.
                    // A missing parameter is passed on as null and becomes the text "null" in the
                    // key.
                    key = assembleGetAdsUrlKey(uri.getQueryParameter(PARAM_APPID),
                            uri.getQueryParameter(PARAM_TYPE));
                } else if (url.startsWith(ZERO_API_GET_UPDATE_TIME)) {
                    // update time url
                    Uri uri = Uri.parse(url);
                    key = assembleGetUpdateTimeUrlKey(uri.getQueryParameter(PARAM_APPID));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    /**
     * 从url地址中获取广告内容key值 与{@link #assembleAdsContentKey} 方法一致
     * @param url url
     * @return key
     */
    public static String getAdsContentKey(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Any exception while parsing is printed and the method returns null.
            return assembleAdsContentKey(uri.getQueryParameter(PARAM_APPID),
                    uri.getQueryParameter(PARAM_TYPE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从URL地址中获取AppId
     * @param url url
     * @return appId
     */
    public static String getParamsAppIdFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return uri.getQueryParameter(PARAM_APPID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从URL地址中获取Type
     * @param url url
     * @return type
     */
    public static String getParamsTypeFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return uri.getQueryParameter(PARAM_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String assembleAdsContentKey(String appId, String type) {
        // Plain concatenation: "a1" and "b" give "a1_b", and a null argument appears as "null".
        return appId + "_" + type;
    }

    /**
     * 从url中获取url类型信息 url格式适用
     * @param url url
     * @return url type
     */
    public static String getUrlType(String url) {
        // Unlike getKeyFromUrl, this needs no parsing; only the prefix decides the type.
        if (Utils.isStringNull(url)) {
            return ZERO_API_TYPE_UNKNOWN;
        }

        String type = ZERO_API_TYPE_UNKNOWN;
        if (url.startsWith(ZERO_API_GET_ADS)) {
            type = ZERO_API_TYPE_GET_ADS;
        } else if (url.startsWith(ZERO_API_GET_UPDATE_TIME)) {
            type = ZERO_API_TYPE_GET_UPDATE_TIME;
        }
        return type;
    }

    /*********************************** assemble url SEGMENT *************************************/

    public static String assembleGetAdsUrl(Context context, String appId, String type, String contentId,
                                           boolean isBuy, String currentTheme, int themeNum) {
        // A null deviceId and a userDate of -1 make addCommonParams use the cached MAC address and
        // look up the install day.
        return assembleGetAdsUrl(context, null, -1, appId, type, contentId, isBuy, currentTheme, themeNum);
    }

    public static String assembleGetAdsUrl(Context context, int userDate, String appId, String type,
                                           String contentId, boolean isBuy, String currentTheme, int themeNum) {
        return assembleGetAdsUrl(context, null, userDate, appId, type, contentId, isBuy, currentTheme, themeNum);
    }

    public static String assembleGetAdsUrl(Context context, String deviceId, int userDate, String appId,
                                           String type, String contentId, boolean isBuy, String currentTheme,
                                           int themeNum) {
        // The first parameter follows "?" directly and the rest follow "&"; values are added raw,
        // and isBuy appears as "true" or "false".
        String url = ZERO_API_GET_ADS + WITH_PARAM
                + PARAM_APPID + VALUE + appId
                + AND_PARAM + PARAM_TYPE + VALUE + type
                + AND_PARAM + PARAM_ID + VALUE + contentId
                + AND_PARAM + PARAM_BUY + VALUE + Boolean.toString(isBuy)
                + AND_PARAM + PARAM_THEME + VALUE + currentTheme
                + AND_PARAM + PARAM_THEME_NUM + VALUE + themeNum;

        // The common parameters must come after the endpoint parameters, because addCommonParams
        // only appends to the string with "&".
        url = addCommonParams(url, context, deviceId, userDate);
        return url;
    }

    public static String assembleGetUpdateTimeUrl(Context context, String appId) {
        return assembleGetUpdateTimeUrl(context, null, -1, appId);
    }

    public static String assembleGetUpdateTimeUrl(Context context, String deviceId, int userDate,
                                                  String appId) {
        String url = ZERO_API_GET_UPDATE_TIME + WITH_PARAM
                + PARAM_APPID + VALUE + appId;

        url = addCommonParams(url, context, deviceId, userDate);
        return url;
    }

    /**
     * Loads every field once, while sMacAddress is null. If getMacAddress returns null, everything
     * is read again on the next call. With a null context nothing is loaded, and the common values
     * are appended as "null".
     */
    private static void getCommonParams(Context context) {
        if (sMacAddress == null && context != null) {
            sMacAddress = RemoteParamsUtils.getMacAddress(context);

            // 国家编码
            sCountry = RemoteParamsUtils.getCountry(context);

            // 获取屏幕分辨率
            sDisplay = RemoteParamsUtils.getDisplayInfo(context);

            // deviceName
            sDeviceName = Build.MODEL;

            // osVer
            sOsVer = Build.VERSION.RELEASE;

            // appPkg
            sAppPkg = context.getPackageName();

            // appVer
            sAppVer = AppUtils.getAppVersionName(context, sAppPkg);

            // appCode
            sAppCode = AppUtils.getAppVersionCode(context, sAppPkg)+"";
        }
    }

    private static String addCommonParams(String url, Context context, String deviceId, int userDate) {
        // This runs first, so sMacAddress is filled before it is used as the fallback device id.
        getCommonParams(context);

        // macAddress
        if (Utils.isStringNull(deviceId)) {
            // The fallback applies when Utils.isStringNull reports the given deviceId as empty.
            deviceId = sMacAddress;
        }

        if (userDate < 0) {
            // Any negative userDate triggers the lookup, and the lookup calls
            // context.getPackageName(), so a null context fails here.
            userDate = AppUtils.getUserDay(context, context.getPackageName());
        }

        // Fixed order of common parameters, ending with userdate. None of the values is encoded
        // yet.
        url += AND_PARAM + PARAM_DEVICE_ID + VALUE + deviceId
                + AND_PARAM + PARAM_DEVICE_NAME + VALUE + sDeviceName
                + AND_PARAM + PARAM_OS_VER + VALUE + sOsVer
                + AND_PARAM + PARAM_DISPLAY + VALUE + sDisplay
                + AND_PARAM + PARAM_APP_PKG + VALUE + sAppPkg
                + AND_PARAM + PARAM_APP_VER + VALUE + sAppVer
                + AND_PARAM + PARAM_APP_CODE + VALUE + sAppCode
                + AND_PARAM + PARAM_COUNTRY + VALUE + sCountry
                + AND_PARAM + PARAM_USERDATE + VALUE + userDate;

        // Encoding is the last step, so the caller gets back the encoded form of the whole URL.
        return encodeRequestUrl(url);
    }

    private static String encodeRequestUrl(String orgUrl) {
        try {
            URL url = new URL(orgUrl);
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, e.g. a theme value "dark blue" becomes "dark%20blue". A port of -1 (none
            // in the URL) is left out of the result.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                    url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            orgUrl = uri.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If URL or URI parsing fails, the exception is printed and the raw, unencoded string is
        // returned instead.
        return orgUrl;
    }
}
