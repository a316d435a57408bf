/*
 * Manages a single shared client that shows ad dialogs and refreshes ad data from a server. init
 * must run first: it stores the application context, opens two preference stores, registers with
 * RemoteInteractor and loads the refresh interval. getAds and popupAdsDialog read the cached ad
 * JSON and, once the interval has passed, post a new request. When the cache is empty, a hidden
 * placeholder dialog is buffered under its request URL and shown later by onGetAdsResponse. The
 * dialog buffer, the waiting-URL list and the request start times are shared by the request,
 * response, click and cancel paths.
 */
package com.lantavel.common.remotemodule.core.zero;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.lantavel.common.remotemodule.core.R;
import com.lantavel.common.remotemodule.core.network.RemoteInteractor;
import com.lantavel.common.remotemodule.core.utils.Utils;
import com.lantavel.common.remotemodule.core.zero.data.ZeroAdsInfo;
import com.lantavel.common.remotemodule.core.zero.data.ZeroRawDecoder;
import com.lantavel.common.remotemodule.core.zero.data.ZeroUrlFactory;
import com.lantavel.common.remotemodule.core.zero.view.AdsDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 功能：名企广告对话框的弹出管理
 *
 * 说明：目前负责完成以下功能：
 *      1. 管理对话框的弹出
 *      2. 去请求更新服务器广告
 */
public class ZeroClient implements RemoteInteractor.RemoteResponseListener, AdsDialog.AdsDlgListener {
    /**
     * The constructor is private, so instances come only from getInstance. Each instance starts
     * with empty collections, so a client built after release() holds no dialogs, listeners or
     * pending URLs.
     */
    private ZeroClient() {
        mCostTimeBuffer = new HashMap<>();
        mListeners = new ArrayList<ZeroClientListener>();
        mAdsDlgBuffer = new ArrayList<>();
        mWaitResponseUrlList = new ArrayList<String>();
    }

    /**
     * onPostRequest fires for each posted request. onGetUpdateTime fires only for a non-negative
     * interval, and onGetAds only for a decodable ads response. onAdsDialogClick receives one of
     * the CLICK_LABEL_* values, and onAdsDialogShow fires only for dialogs whose yes button
     * carries a ZeroAdsInfo.
     */
    public interface ZeroClientListener {
        public void onPostRequest(String appId, String url);
        public void onGetUpdateTime(String appId, long costTime);
        public void onGetAds(String appId, String type, ZeroAdsInfo info, long costTime);
        public void onAdsDialogClick(String appId, String type, ZeroAdsInfo info, String which);
        public void onAdsDialogShow(String appId, String type, ZeroAdsInfo info);
    }

    /**
     * The instance is created lazily under a class lock. After release() clears sInstance, the
     * next call builds a fresh client that needs init again.
     */
    public static ZeroClient getInstance() {
        if (null == sInstance) {
            synchronized (ZeroClient.class) {
                if (null == sInstance) {
                    sInstance = new ZeroClient();
                }
            }
        }

        return sInstance;
    }

    /**
     * Only the first call after creation does any setup and returns true. Later calls return false
     * and ignore a different appId or context.
     */
    public boolean init(Context context, String appId) {
        boolean bRet = false;

        if (null == mAppCtx) {
            mAppCtx = context.getApplicationContext();
            mAppId = appId;
            mPkgName = mAppCtx.getPackageName();
            mUpdateTimePref = mAppCtx.getSharedPreferences(UPDATE_TIME_SAVE_FILE, Context.MODE_PRIVATE);
            mAdsDataPref = mAppCtx.getSharedPreferences(ADS_DATA_SAVE_FILE, Context.MODE_PRIVATE);
            mUpdateTime = 0;

            Resources res = mAppCtx.getResources();
            mStrInstallDefault = res.getString(R.string.zero_ads_install);
            mStrNoDefault = res.getString(R.string.zero_ads_no_thank);

            // Registering here routes network results to onResponse and onErrorResponse. release()
            // must undo it.
            RemoteInteractor.getInstance(mAppCtx).addListener(this);

            loadData();
            bRet = true;
        }

        return bRet;
    }

    /**
     * Restores the refresh interval from the cached update-time response. A decoded value of -1 or
     * less falls back to DEFAULT_UPDATE_TIME, which is 30*60*1000 = 1,800,000 ms.
     */
    private void loadData() {
        String key = ZeroUrlFactory.assembleGetUpdateTimeUrlKey(mAppId);
        mUpdateTime = ZeroRawDecoder.decodeUpdateTime(RemoteInteractor.getInstance(mAppCtx).getCacheJson(key));
        if (mUpdateTime <= -1)
            mUpdateTime = DEFAULT_UPDATE_TIME;

        if (Utils.isDebugBuild())
            Log.d(TAG, "appid=" + mAppId + ", updateTime=" + mUpdateTime);
    }
    
    /**
     * Unregistering has to happen before mAppCtx is set to null, because the RemoteInteractor
     * lookup uses the context.
     */
    public void release() {
        RemoteInteractor.getInstance(mAppCtx).removeListener(this);

        mAppCtx = null;
        mUpdateTimePref = null;
        mAdsDataPref = null;

        if (null != mCostTimeBuffer)
            mCostTimeBuffer.clear();
        if (null != mListeners)
            mListeners.clear();
        if (null != mAdsDlgBuffer)
            mAdsDlgBuffer.clear();
        if (null != mWaitResponseUrlList)
            mWaitResponseUrlList.clear();

        sInstance = null;
    }

    /**
     * Duplicate registrations are ignored, so each listener hears each event once. Null entries
     * are skipped when events are sent.
     */
    public void addListener(ZeroClientListener listener) {
        if (null != mListeners && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(ZeroClientListener listener) {
        if (null != mListeners)
            mListeners.remove(listener);
    }

    /**
     * 获取广告信息
     * @param date api日期
     * @param type 请求的广告类型
     * @param currentTheme 当前key的皮肤名
     * @param themeNum 当前皮肤下的key数目
     * @param handleUpdate 缓存为空且本次触发了更新时，是否返回占位信息以等待响应后再弹出
     * @return 缓存中的广告信息，有可能为空，需要进行判空
     */
    public ZeroAdsInfo getAds(int date, String type, boolean isHost, String currentTheme, int themeNum, boolean handleUpdate) {
        // Returns null if init has not run.
        ZeroAdsInfo info = null;

        if (null == mAppCtx) {
            Log.e(TAG, "before you use any api, you should call init first !!");
        } else {
            String adsContentId = getAdsContentId(mAppId, type);
            String key = ZeroUrlFactory.assembleGetAdsUrlKey(mAppId, type);
            String newUrl = ZeroUrlFactory.assembleGetAdsUrl(mAppCtx, date, mAppId, type, adsContentId, isHost, currentTheme, themeNum);

            JSONObject cacheObject = RemoteInteractor.getInstance(mAppCtx).getCacheJson(key);
            // The refresh is posted before the cache is decoded. The info returned is the old
            // cached copy, not the new response.
            boolean post = checkUpdateRequest(newUrl, key, false);
            info = ZeroRawDecoder.decodeAdsInfo(cacheObject);
            // The placeholder has only mTag set to the request URL. Adding that URL to the wait
            // list lets popupAdsDialog build a hidden dialog that onGetAdsResponse fills and
            // shows.
            if (null == info && post && handleUpdate) {
                // 做个假的，去弹出，如果实际本次请求还没响应就弹出了，那也不好
                info = new ZeroAdsInfo();
                info.mTag = newUrl;
                mWaitResponseUrlList.add(newUrl);
            }

        }

        return info;
    }

    /**
     * The same per-key interval that ads requests use throttles this request. Calling it more
     * often than mUpdateTime posts nothing.
     */
    public void postGetUpdateTimeRequest(int date) {
        if (null == mAppCtx) {
            Log.e(TAG, "before you use any api, you should call init first !!");
        } else {
            String newUrl = ZeroUrlFactory.assembleGetUpdateTimeUrl(mAppCtx, null, date, mAppId);
            String key = ZeroUrlFactory.assembleGetUpdateTimeUrlKey(mAppId);

            checkUpdateRequest(newUrl, key, false);
        }
    }

    /**
     * Works like getAds but returns nothing and never creates a placeholder.
     */
    public void postGetAdsRequest(int date, String type, boolean isHost, String currentTheme, int themeNum) {
        if (null == mAppCtx) {
            Log.e(TAG, "before you use any api, you should call init first !!");
        } else {
            String adsContentId = getAdsContentId(mAppId, type);
            String newUrl = ZeroUrlFactory.assembleGetAdsUrl(mAppCtx, date, mAppId, type, adsContentId, isHost, currentTheme, themeNum);
            String key = ZeroUrlFactory.assembleGetAdsUrlKey(mAppId, type);

            checkUpdateRequest(newUrl, key, false);
        }
    }

    /**
     * 显式地弹出一次广告
     *
     * 注意：
     * 1. 这个方法会检查广告缓存，过了一定时间后会触发去更新缓存，因此是有可能触发网络的
     * 2. 仅当URL的目标应用已经安装的情况下，是不会弹这个广告对话框的, 提前去POST更新广告，有可能再弹
     * 3. activty和view必须传递一个
     *
     * @param activity 父BActivity
     * @param container 父容器View
     * @param listener 关于设置对话框文本和样式的监听器
     * @param type 类型
     * @param currentTheme 当前用户使用的主题
     * @param themeNum 当前用户使用的主题中的键数目
     */
    public boolean popupAdsDialog(Context activity, View container, int x, int y, int localWidth, int localHeight,
                           AdsDialog.AdsDlgCustomListener listener, int date, String type, boolean isHost, String currentTheme, int themeNum) {
        // Returns true only when a dialog is shown immediately. The placeholder path returns false
        // even though its dialog may appear once the response arrives.
        boolean bRet = false;

        if (null == mAppCtx) {
            Log.e(TAG, "before you use any api, you should call init first !!");
        } else {
            ZeroAdsInfo info = getAds(date, type, isHost, currentTheme, themeNum, true);
            if (Utils.isDebugBuild())
                Log.d(TAG, "popupAdsDialog adsInfo=" + info);
            if (null != info) {
                IBinder windowToken = null;
                // Without an activity, the container must already be attached to a window, or the
                // call returns false. With an activity, windowToken stays null and the dialog is
                // built on the activity.
                if (null == activity) {
                    if (null == container)
                        return false;
                    windowToken = container.getWindowToken();
                    if (null == windowToken)
                        return false;
                }

                AdsDialog dlg = null;
                // A non-null mTag marks the placeholder created by getAds.
                if (null != info.mTag) {
                    String adsUrl = null;
                    try {
                        // If the tag is not a String, adsUrl stays null and no dialog is created.
                        adsUrl = (String)info.mTag;
                    } catch (Exception e) {}

                    if (!Utils.isStringNull(adsUrl)) {
                        if (null != windowToken) {
                            // The application context has no window of its own. The dialog is
                            // therefore attached to the container's window token as an attached
                            // dialog, and FLAG_ALT_FOCUSABLE_IM marks it as not needing the input
                            // method.
                            dlg = new AdsDialog(mAppCtx, container, x, y, localWidth, localHeight, listener, adsUrl, type);

                            Window window = dlg.getWindow();
                            WindowManager.LayoutParams lp = window.getAttributes();
                            lp.token = windowToken;
                            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                            window.setAttributes(lp);
                            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        } else {
                            dlg = new AdsDialog(activity, null, 0, 0, 0, 0, listener, adsUrl, type);
                        }
                        // A placeholder dialog stays in the buffer without being shown until the
                        // response arrives, the request fails, or cancelPopupAdsDialog removes it.
                        mAdsDlgBuffer.add(dlg);
                    }
                } else if (info.mNeedShow) {
                    // When the ad has no URL, the target package is checked. If that package is
                    // installed, no dialog is shown, but the ad id is still saved below.
                    boolean installed = false;
                    if (Utils.isStringNull(info.mAdsUrl)) {
                        installed = ZeroUtils.isApkInstalled(mAppCtx, info.mAdsPkg);
                    } else if (Utils.isStringNull(info.mAdsUrl)) {
                        installed = ZeroUtils.isApkInstalled(mAppCtx, info.mAdsPkg);
                    }

                    if (installed) {
                        if (Utils.isDebugBuild())
                            Log.d(TAG, "ads=" + info.mAdsId + " want to show, but is already install, ignore it");
                    } else {
                        if (null != windowToken) {
                            dlg = new AdsDialog(mAppCtx, container, x, y, localWidth, localHeight, listener, null, type);

                            Window window = dlg.getWindow();
                            WindowManager.LayoutParams lp = window.getAttributes();
                            lp.token = windowToken;
                            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                            window.setAttributes(lp);
                            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        } else {
                            dlg = new AdsDialog(activity, null, 0, 0, 0, 0, listener, null, type);
                        }
                        // The dialog is configured before show. It enters the buffer only if show
                        // does not throw.
                        setupAdsDialog(dlg, info);
                        try {
                            dlg.show();
                            mAdsDlgBuffer.add(dlg);
                            bRet = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // mNeedShow is cleared and written back to the cache even if show threw.
                        // Later calls therefore take the else branch and do not show this ad
                        // again.
                        info.mNeedShow = false;
                        JSONObject object = ZeroRawDecoder.encodeAdsInfo(info);
                        String key = ZeroUrlFactory.assembleGetAdsUrlKey(mAppId, type);
                        RemoteInteractor.getInstance(mAppCtx).postCacheJson(key, object);
                    }

                    // The saved id becomes adsContentId in the next ads URL for this type.
                    String contentKey = ZeroUrlFactory.assembleAdsContentKey(mAppId, type);
                    saveAdsContentId(contentKey, info.mAdsId);
                    if (Utils.isDebugBuild())
                        Log.d(TAG, "mark ads=" + info.mAdsId + " as shown");
                }
            }
        }

        return bRet;
    }

    /**
     * When no buffered dialog matches, nothing happens.
     */
    public void cancelPopupAdsDialog(Context activity, View container) {
        // activity对象更高级，优先从其去找对话框
        AdsDialog dlg;
        if (null != activity) {
            dlg = findAdsDialogFromBuffer(activity);
        } else {
            dlg = findAdsDialogFromBuffer(container);
        }

        if (null != dlg) {
            // cancelAdsUrl returns the URL that a placeholder dialog waits on. Removing it from
            // the wait list keeps a later response from showing the dialog.
            String waitUrl = dlg.cancelAdsUrl();
            // 保持一致性，这里和外部无关的url也去清理一下，好在没什么大的开销
            if (null != waitUrl)
                mWaitResponseUrlList.remove(waitUrl);
            dlg.dismiss();
            mAdsDlgBuffer.remove(dlg);
        }
    }

    /**
     * The ZeroAdsInfo is attached through setYesButton, and onAdsDlgBtnClick and onAdsDlgShow read
     * it back with getYesButtonTag. A server-provided confirm text replaces the default install
     * label, while the no button always uses the default.
     */
    private void setupAdsDialog(AdsDialog dlg, ZeroAdsInfo info) {
        dlg.setTitle(info.mTitle);
        dlg.setMessage(info.mDesc);

        if (TextUtils.isEmpty(info.mConfirm)) {
            dlg.setYesButton(mStrInstallDefault, info);
        } else {
            dlg.setYesButton(info.mConfirm, info);
        }

        dlg.setNoButton(mStrNoDefault, info);
        // Routing clicks to this client lets it notify listeners, open the target and remove the
        // dialog from the buffer.
        dlg.setListener(this);
    }

    /**
     * A missing stamp reads as -1 and is treated as 0, so the first call for a key posts. For
     * example, with mUpdateTime 1,800,000, a stamp at 1,000,000 and now at 2,000,000, the delta is
     * 1,000,000 and nothing is posted. At 3,000,000 the delta is 2,000,000, so the request is
     * posted and the stamp is updated.
     */
    private boolean checkUpdateRequest(String url, String key, boolean force) {
        boolean bPost = false;
        long lastTime = getUpdateTime(key);
        if (lastTime < 0)
            lastTime = 0;
        long now = System.currentTimeMillis();
        long delta = now - lastTime;

        if (!force && delta < mUpdateTime) {
            ;
        } else {
            if (Utils.isDebugBuild())
                Log.d(TAG, "key=" + key + ", is time to update it in: " + now);
            postRequestUrl(url);
            // The stamp is written when the request is posted, not when it answers. A failed
            // request still waits a full interval before the next try.
            markUpdateTime(key);

            bPost = true;
        }

        return bPost;
    }

    private void postRequestUrl(String url) {
        // The start time is recorded here so calcCostTime can report the round trip when the
        // response arrives.
        mCostTimeBuffer.put(url, System.currentTimeMillis());

        // Cancelling first leaves at most one request in flight per URL.
        RemoteInteractor.getInstance(mAppCtx).cancelRequest(url);
        RemoteInteractor.getInstance(mAppCtx).postGetJsonObjectRequest(url, true, true);
        if (Utils.isDebugBuild())
            Log.d(TAG, "post request=" + url);

        if (null != mListeners) {
            for (ZeroClientListener listener : mListeners) {
                if (null != listener)
                    listener.onPostRequest(mAppId, url);
            }
        }
    }

    /**
     * Responses are handled only after init and only for URLs that ZeroUrlFactory recognizes. A
     * result that is not a JSONObject reaches the handlers as null.
     */
    @Override
    public void onResponse(String url, Object object) {
        JSONObject jsonObject;
        String type = ZeroUrlFactory.getUrlType(url);
        if (null != mAppCtx && ZeroUrlFactory.ZERO_API_TYPE_UNKNOWN != type) {
            try {
                jsonObject = (JSONObject)object;
            } catch (Exception e) {
                e.printStackTrace();
                jsonObject = null;
            }

            if (ZeroUrlFactory.ZERO_API_TYPE_GET_UPDATE_TIME.equals(type))
                onGetUpdateTimeResponse(url, jsonObject);
            else if (ZeroUrlFactory.ZERO_API_TYPE_GET_ADS.equals(type))
                onGetAdsResponse(url, jsonObject);
        }
    }

    /**
     * Cached copies are read directly with getCacheJson, so cache callbacks are ignored.
     */
    @Override
    public void onCacheResponse(String url, Object object) {
    }

    @Override
    public void onErrorResponse(String url, VolleyError error) {
        String type = ZeroUrlFactory.getUrlType(url);
        if (ZeroUrlFactory.ZERO_API_TYPE_UNKNOWN != type) {
            // A failed request drops its start time, and a placeholder dialog that waits on it.
            mCostTimeBuffer.remove(url);
            if (mWaitResponseUrlList.remove(url))
                mAdsDlgBuffer.remove(findAdsDialogFromBuffer(url));

            // In debug builds the log records the error class, plus the HTTP status when a network
            // response exists.
            if (Utils.isDebugBuild()) {
                String logText = "get request url: " + url + " error: ";
                if (null == error) {
                    logText += " unknown";
                } else {
                    if (null == error.networkResponse)
                        logText += error.getClass().getSimpleName() + " status code null";
                    else
                        logText += error.getClass().getSimpleName() + " status code: " + error.networkResponse.statusCode;
                }

                Log.d(TAG, logText);
            }
        }
    }

    /**
     * A negative decoded time is ignored, leaving the interval and the cache as they were. A valid
     * one replaces mUpdateTime and is cached under the URL's key, so loadData restores it on the
     * next init.
     */
    private void onGetUpdateTimeResponse(String url, JSONObject object) {
        long costTime = calcCostTime(url);
        long time = ZeroRawDecoder.decodeUpdateTime(object);
        if (time >= 0) {
            mUpdateTime = time;
            String key = ZeroUrlFactory.getKeyFromUrl(url);
            RemoteInteractor.getInstance(mAppCtx).postCacheJson(key, object);

            if (Utils.isDebugBuild())
                Log.d(TAG, "get update time: " + time + ", cost time=" + costTime + "ms");
            if (null != mListeners) {
                for (ZeroClientListener listener : mListeners) {
                    if (null != listener)
                        listener.onGetUpdateTime(mAppId, costTime);
                }
            }
        }
    }

    /**
     * A response that cannot be decoded is dropped: nothing is cached and no listener is called.
     */
    private void onGetAdsResponse(String url, JSONObject object) {
        long costTime = calcCostTime(url);
        ZeroAdsInfo info = ZeroRawDecoder.decodeAdsInfo(object);

        if (null != info) {
            String type = ZeroUrlFactory.getParamsTypeFromUrl(url);

            if (Utils.isDebugBuild())
                Log.d(TAG, "get ads info: " + info + ", cost time=" + costTime + "ms");

            // 有弹项
            if (mWaitResponseUrlList.remove(url)) {
                // 进入这个分支代表对话框还没弹出来
                AdsDialog dlg = findAdsDialogFromBuffer(url);
                // The dialog may already have been cancelled, and it is shown only when the server
                // marks the ad as needing display.
                if (null != dlg && info.mNeedShow) {
                    boolean installed = false;
                    if (Utils.isStringNull(info.mAdsUrl)) {
                        installed = ZeroUtils.isApkInstalled(mAppCtx, info.mAdsPkg);
                    } else if (Utils.isStringNull(info.mAdsUrl)) {
                        installed = ZeroUtils.isApkInstalled(mAppCtx, info.mAdsPkg);
                    }

                    if (installed) {
                        if (Utils.isDebugBuild())
                            Log.d(TAG, "ads=" + info.mAdsId + " want to show, but is already install, ignore it");
                    } else {
                        // The dialog is already in mAdsDlgBuffer from the placeholder step, so it
                        // stays there until it is clicked or cancelled.
                        setupAdsDialog(dlg, info);
                        try {
                            dlg.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The JSON is marked before it is cached below, so the stored copy
                        // includes the mark.
                        ZeroRawDecoder.markAdsInfoShowFlag(object);
                    }
                }

                // The content id is saved whenever a placeholder waited, even if no dialog was
                // shown.
                String key = ZeroUrlFactory.assembleAdsContentKey(mAppId, type);
                saveAdsContentId(key, info.mAdsId);
                if (Utils.isDebugBuild())
                    Log.d(TAG, "mark ads=" + info.mAdsId + " as shown");
            }

            // Every decodable ads response is cached under the key that getAds reads.
            String key = ZeroUrlFactory.getKeyFromUrl(url);
            RemoteInteractor.getInstance(mAppCtx).postCacheJson(key, object);

            // Listeners receive the type parsed from the URL's parameters.
            if (null != mListeners) {
                for (ZeroClientListener listener : mListeners) {
                    if (null != listener) {
                        listener.onGetAds(mAppId, type, info, costTime);
                    }
                }
            }
        }
    }

    @Override
    public void onAdsDlgBtnClick(AdsDialog dlg, int which) {
        ZeroAdsInfo info = null;
        try {
            // Placeholder dialogs have no info until setupAdsDialog runs. A click without a
            // ZeroAdsInfo tag is ignored, and that dialog stays open and buffered.
            info = (ZeroAdsInfo)dlg.getYesButtonTag();
        } catch (Exception e) {}

        if (null != info) {
            // Any which value that is not listed, such as 2, is reported as "dismiss".
            String clickLabel = CLICK_LABEL_DISMISS;
            boolean bInstallApk = false;
            // 0: 确认, 1: 取消, 3: 链接, 4: 关闭, 5: 自定义
            if (which == 0) {
                bInstallApk = true;
                clickLabel = CLICK_LABEL_YES;
            } else if (1 == which) {
                clickLabel = CLICK_LABEL_NO;
            } else if (3 == which) {
                clickLabel = CLICK_LABEL_LINK;
            } else if (4 == which) {
                clickLabel = CLICK_LABEL_CLOSE;
            } else if (5 == which) {
                clickLabel = CLICK_LABEL_CUSTOM;
            }

            if (null != mListeners) {
                for (ZeroClientListener listener : mListeners) {
                    if (null != listener) {
                        listener.onAdsDialogClick(mAppId, dlg.getAdsType(), info, clickLabel);
                    }
                }
            }

            // Only the confirm button opens the target. An ad URL opens in the browser, and
            // otherwise the install flow starts for mAdsPkg with this app's package and
            // INSTALL_SOURCE_ID.
            if (bInstallApk) {
                if (!Utils.isStringNull(info.mAdsUrl)) {
                    ZeroUtils.openWithBrowser(mAppCtx, info.mAdsUrl);
                } else {
                    ZeroUtils.goToInstallApk(mAppCtx, info.mAdsPkg, mPkgName, INSTALL_SOURCE_ID);
                }
            }
            dlg.dismiss();
            mAdsDlgBuffer.remove(dlg);
        }
    }

    @Override
    public void onAdsDlgShow(AdsDialog dlg) {
        ZeroAdsInfo info = null;
        try {
            info = (ZeroAdsInfo)dlg.getYesButtonTag();
        } catch (Exception e) {}

        if (null != info && null != mListeners) {
            for (ZeroClientListener listener : mListeners) {
                if (null != listener) {
                    listener.onAdsDialogShow(mAppId, dlg.getAdsType(), info);
                }
            }
        }
    }

    /**
     * Returns -1 when no stamp is stored or before init.
     */
    private long getUpdateTime(String key) {
        long lRet = -1;
        if (null != mUpdateTimePref)
            lRet = mUpdateTimePref.getLong(key, -1);
        return lRet;
    }

    private void markUpdateTime(String key) {
        if (null != mUpdateTimePref)
            mUpdateTimePref.edit().putLong(key, System.currentTimeMillis()).commit();
    }

    /**
     * Returns null when nothing is saved for this app and type, or before init.
     */
    private String getAdsContentId(String appId, String type) {
        String adsContentId = null;
        if (null != mAdsDataPref) {
            String key = ZeroUrlFactory.assembleAdsContentKey(appId, type);
            adsContentId = mAdsDataPref.getString(key, null);
        }

        return adsContentId;
    }

    private void saveAdsContentId(String key, String contentId) {
        if (null != mAdsDataPref)
            mAdsDataPref.edit().putString(key, contentId).commit();
    }

    /**
     * Removing the start time means each URL reports its cost once. A response with no recorded
     * start reports 0. For example, posted at 1,000 and answered at 1,250, the cost is 250 ms.
     */
    private long calcCostTime(String url) {
        long costTime = 0;
        Long bufferTime = mCostTimeBuffer.remove(url);
        if (null != bufferTime)
            costTime = System.currentTimeMillis() - bufferTime;

        return costTime;
    }

    /**
     * Returns the first buffered dialog that AdsDialog.isDialogFromObject matches. The key may be
     * an activity, a container view or a waiting ad URL.
     */
    private AdsDialog findAdsDialogFromBuffer(Object activityOrContainerOrAdsUrl) {
        for (AdsDialog dlg : mAdsDlgBuffer) {
            if (null != dlg && dlg.isDialogFromObject(activityOrContainerOrAdsUrl))
                return dlg;
        }

        return null;
    }

    // 广告用户点击项目
    public static final String CLICK_LABEL_YES = "yes";
    public static final String CLICK_LABEL_NO = "no";
    public static final String CLICK_LABEL_LINK = "link";
    public static final String CLICK_LABEL_CLOSE = "close";
    public static final String CLICK_LABEL_CUSTOM = "custom";
    public static final String CLICK_LABEL_DISMISS = "dismiss";

    private static final String TAG = ZeroClient.class.getSimpleName();
    private static final long DEFAULT_UPDATE_TIME = 30*60*1000; // 30 min(ms)
    private static final String UPDATE_TIME_SAVE_FILE = "zero_update_time";
    private static final String ADS_DATA_SAVE_FILE = "zero_ads_data";
    /**
     * Passed to goToInstallApk as the install source.
     */
    private static final String INSTALL_SOURCE_ID = "zeropopupads";

    private static ZeroClient sInstance = null;

    private String mAppId = null;
    private String mPkgName = null;
    private Context mAppCtx = null;
    private SharedPreferences mUpdateTimePref = null;
    private SharedPreferences mAdsDataPref = null;
    /**
     * The minimum gap between requests for the same key, taken from the server or from
     * DEFAULT_UPDATE_TIME.
     */
    private long mUpdateTime = 0; // 毫秒为单位
    private HashMap<String, Long> mCostTimeBuffer = null; // 每条URL请求的开销时间
    private ArrayList<ZeroClientListener> mListeners = null;
    /**
     * Holds shown dialogs and hidden placeholders. A click, a cancel or a failed placeholder
     * request removes entries.
     */
    private ArrayList<AdsDialog> mAdsDlgBuffer = null;
    // 记录当url还没响应时，就弹出了对话框，这种情况下需要记录，及时弹出
    private ArrayList<String> mWaitResponseUrlList = null;

    /**
     * Default button labels, loaded from resources in init.
     */
    private String mStrInstallDefault = null;
    private String mStrNoDefault = null;
}
