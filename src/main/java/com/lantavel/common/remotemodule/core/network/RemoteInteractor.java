/*
 * Holds one Volley request queue and one private SharedPreferences file per process, reached
 * through getInstance. postGetJsonObjectRequest can first hand a Volley-cached copy to the
 * registered listeners. It then queues a GET whose answer or error goes to the same listeners
 * along with the URL. cancelRequest drops queued requests by that URL tag. postCacheJson and
 * getCacheJson store JSON objects as strings under caller-chosen keys, apart from Volley's cache.
 */
package com.lantavel.common.remotemodule.core.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 网络请求与JSON缓存，每个进程一个实例
 */
public class RemoteInteractor {
    /**
     * Each callback carries the request URL, so one listener can tell apart answers to different
     * requests; object is the JSONObject built from the body.
     */
    public interface RemoteResponseListener {
        public void onResponse(String url, Object object);
        public void onCacheResponse(String url, Object object);
        public void onErrorResponse(String url, VolleyError error);
    }

    private static final String CACHE_JSON_SAVE_FILE = "remote_cache_json";

    /**
     * Created lazily under the class lock; it keeps only the application context, so holding it
     * does not keep an Activity alive.
     */
    private static RemoteInteractor sInstance = null;

    private final RequestQueue mQueue;
    private final SharedPreferences mCachePref;
    /**
     * Guarded by this object's monitor through the synchronized add, remove and listeners methods.
     */
    private final ArrayList<RemoteResponseListener> mListeners = new ArrayList<>();

    private RemoteInteractor(Context appCtx) {
        mQueue = Volley.newRequestQueue(appCtx);
        mCachePref = appCtx.getSharedPreferences(CACHE_JSON_SAVE_FILE, Context.MODE_PRIVATE);
    }

    public static RemoteInteractor getInstance(Context context) {
        synchronized (RemoteInteractor.class) {
            if (null == sInstance)
                sInstance = new RemoteInteractor(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void addListener(RemoteResponseListener listener) {
        // Null and equal-by-equals listeners are ignored, so adding the same listener twice still
        // notifies it once.
        if (null != listener && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public synchronized void removeListener(RemoteResponseListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Dispatch loops iterate this copy outside the lock, so a listener may add or remove listeners
     * from inside a callback without disturbing the loop.
     */
    private synchronized RemoteResponseListener[] listeners() {
        return mListeners.toArray(new RemoteResponseListener[0]);
    }

    /**
     * GETs a JSON object. The request is tagged with its URL for cancelRequest.
     * @param shouldCache whether Volley may cache the answer
     * @param deliverCache whether an answer already in Volley's cache is first handed to onCacheResponse
     */
    public void postGetJsonObjectRequest(final String url, boolean shouldCache, boolean deliverCache) {
        if (deliverCache) {
            // No expiry check is made here, so a stale entry is still handed on; it runs on the
            // caller's thread before the network request is queued.
            Cache.Entry entry = mQueue.getCache().get(url);
            if (null != entry) {
                try {
                    // The charset comes from the cached response headers, falling back to Volley's
                    // default when none is named.
                    JSONObject cached = new JSONObject(new String(entry.data,
                            HttpHeaderParser.parseCharset(entry.responseHeaders)));
                    for (RemoteResponseListener listener : listeners())
                        listener.onCacheResponse(url, cached);
                } catch (Exception e) {
                    // An unparsable cached body skips onCacheResponse only; the network request
                    // below is still queued.
                    e.printStackTrace();
                }
            }
        }

        // A null body with Method.GET makes this a plain GET; Volley posts both callbacks on the
        // main thread.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        for (RemoteResponseListener listener : listeners())
                            listener.onResponse(url, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        for (RemoteResponseListener listener : listeners())
                            listener.onErrorResponse(url, error);
                    }
                });
        request.setShouldCache(shouldCache);
        // The URL tag is what cancelRequest matches on.
        request.setTag(url);
        mQueue.add(request);
    }

    public void cancelRequest(final String url) {
        // Volley's cancelAll(tag) compares tags by reference; equal URLs are matched here.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // A null url matches no request.
                return null != url && url.equals(request.getTag());
            }
        });
    }

    /**
     * Keeps the object under the key, in this process and the next. A null object drops the key.
     */
    public void postCacheJson(String key, JSONObject object) {
        SharedPreferences.Editor editor = mCachePref.edit();
        if (null == object)
            editor.remove(key);
        else
            editor.putString(key, object.toString());
        // commit writes synchronously, so the value is on disk by the time this returns.
        editor.commit();
    }

    /**
     * The object kept under the key, or null when none.
     */
    public JSONObject getCacheJson(String key) {
        String text = mCachePref.getString(key, null);
        if (null != text) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                // A stored string that no longer parses gives null, the same as a missing key.
                e.printStackTrace();
            }
        }
        return null;
    }
}
