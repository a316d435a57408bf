/*
 * Robolectric tests of ZeroClient's requests against ZeroClientTestBase's local server. They check
 * that init runs once per instance and that release yields a fresh client. They cover how the
 * update interval holds back or lets through repeated posts across restarts, and how an ads answer
 * is decoded, heard and cached. They also cover the placeholder returned while a request is
 * pending, that error and empty answers leave state unchanged, and that listeners are added once.
 */
package com.lantavel.common.remotemodule.core.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.lantavel.common.remotemodule.core.network.RemoteInteractor;
import com.lantavel.common.remotemodule.core.zero.data.ZeroAdsInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZeroClientRequestTest extends ZeroClientTestBase {

    @Test
    public void initRunsOnceAndReleaseGivesAFreshClient() {
        // The base class already ran init, so a second call returns false.
        assertFalse(client.init(app, "other"));
        client.release();
        ZeroClient fresh = ZeroClient.getInstance();
        assertNotSame(client, fresh);
        // A fresh client has no ad to give before its init.
        assertNull(fresh.getAds(-1, "popup", false, "classic", 3, true));
        assertTrue(fresh.init(app, APP_ID));
        // Keeps the base class's teardown releasing the client in use.
        client = fresh;
    }

    @Test
    public void updateTimeIsUsedAndRestoredByTheNextInit() throws Exception {
        answers.put("/api/zero/updatetime", "{\"update_time\":0}");
        client.postGetUpdateTimeRequest(7);
        // The 30-minute default holds back a second post before the answer.
        client.postGetUpdateTimeRequest(7);
        waitFor(() -> heard.contains("updatetime"));
        // Only one post reached the server; the second was held back before any answer arrived.
        assertEquals(Arrays.asList("post", "updatetime"), heard);
        assertEquals(1, requests.size());
        // The device id varies, so only the ends of the URL are checked.
        assertTrue(requests.get(0), requests.get(0).startsWith("http://ads.server.example/api/zero/updatetime?appid=demo&device_id="));
        assertTrue(requests.get(0), requests.get(0).endsWith("&userdate=7"));

        // An interval of 0 lets the next post through, and the next init restores it.
        restartClient(APP_ID);
        client.postGetUpdateTimeRequest(7);
        waitFor(() -> requests.size() == 2);
        assertEquals(2, requests.size());
    }

    @Test
    public void adsAnswerIsDecodedHeardAndCached() throws Exception {
        answers.put("/api/zero/ads", AD_JSON);
        fetchAds("popup");
        assertEquals(Arrays.asList("post", "ads:a1"), heard);
        assertTrue(requests.get(0), requests.get(0).startsWith(
                "http://ads.server.example/api/zero/ads?appid=demo&type=popup&id=null&buy=false&theme=classic&theme_num=3&"));

        ZeroAdsInfo info = client.getAds(-1, "popup", false, "classic", 3, true);
        assertEquals("Star Game", info.mTitle);
        assertEquals("Play now", info.mDesc);
        assertEquals("Get it", info.mConfirm);
        assertEquals("com.example.game", info.mAdsPkg);
        assertTrue(info.mNeedShow);
        // A real ad carries no tag; only a placeholder holds a request URL.
        assertNull(info.mTag);
        // A cached ad is returned without posting another request.
        assertEquals(1, requests.size());
    }

    @Test
    public void emptyCacheGivesAPlaceholderTaggedWithTheRequestUrl() throws Exception {
        assertNull(client.getAds(-1, "popup", false, "classic", 3, false));
        // The request just posted holds back the next one, so no placeholder now.
        assertNull(client.getAds(-1, "popup", false, "classic", 3, true));

        // A new app id gives the client a state of its own, so its request is not held back and a
        // placeholder comes back.
        restartClient("another");
        ZeroAdsInfo placeholder = client.getAds(-1, "popup", false, "classic", 3, true);
        assertTrue(String.valueOf(placeholder.mTag).startsWith("http://ads.server.example/api/zero/ads?appid=another&type=popup"));
    }

    @Test
    public void errorAnswerReachesOnErrorResponseAndChangesNothing() throws Exception {
        final List<String> errors = new CopyOnWriteArrayList<>();
        final List<Object> answered = new CopyOnWriteArrayList<>();
        // Listens on RemoteInteractor directly to see the raw error the server's 500 produces.
        RemoteInteractor.getInstance(app).addListener(new RemoteInteractor.RemoteResponseListener() {
            public void onResponse(String url, Object object) { answered.add(object); }
            public void onCacheResponse(String url, Object object) {}
            public void onErrorResponse(String url, VolleyError error) {
                errors.add(url + " " + error.networkResponse.statusCode);
            }
        });
        client.postGetUpdateTimeRequest(-1);
        waitFor(() -> !errors.isEmpty());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("http://ads.server.example/api/zero/updatetime?appid=demo&"));
        assertTrue(errors.get(0), errors.get(0).endsWith(" 500"));
        // The error reaches no ZeroClient callback beyond the post itself.
        assertEquals(Arrays.asList("post"), heard);
        // The failed answer leaves nothing cached under this key.
        assertNull(RemoteInteractor.getInstance(app).getCacheJson("http://ads.server.example/api/zero/updatetime?&appid=demo"));

        // Answers without an interval or an ad change nothing either.
        answers.put("/api/zero/updatetime", "{}");
        answers.put("/api/zero/ads", "{}");
        restartClient("another");
        client.postGetUpdateTimeRequest(-1);
        client.postGetAdsRequest(-1, "popup", false, "classic", 3);
        // Both empty answers reach onResponse, but neither is heard as an interval or an ad.
        waitFor(() -> answered.size() == 2);
        client.postGetUpdateTimeRequest(-1);
        // The third post goes through, showing that no interval was stored from the empty answer.
        assertEquals(Arrays.asList("post", "post", "post"), heard);
        assertNull(client.getAds(-1, "popup", false, "classic", 3, true));
    }

    @Test
    public void listenersAreAddedOnceAndRemoved() throws Exception {
        // The base class already added this listener, so adding it again must not make it hear
        // events twice.
        client.addListener(listener);
        client.postGetUpdateTimeRequest(-1);
        assertEquals(Arrays.asList("post"), heard);
        client.removeListener(listener);
        client.postGetAdsRequest(-1, "popup", false, "classic", 3);
        // After removal the ads post is not heard, leaving only the earlier "post".
        assertEquals(1, heard.size());
    }
}
