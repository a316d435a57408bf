/*
 * Robolectric tests check that the URL factory builds the ads and update-time request URLs with
 * their own parameters plus shared device parameters, percent-encoding each value. They also check
 * that the key, content-key, app id, type and URL-type helpers read those values back from the
 * built URLs.
 */
package com.lantavel.common.remotemodule.core.zero.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeroUrlFactoryTest {
    /**
     * The Robolectric application context supplies the package name that the app_pkg parameter is
     * compared with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void urlsCarryTheirOwnAndTheCommonParameters() {
        // The arguments are device id, user day 12, app id, type, id, buy flag, theme and theme
        // number; spaces are encoded, so "my app" becomes my%20app.
        String url = ZeroUrlFactory.assembleGetAdsUrl(context, "dev 1", 12, "my app", "popup", "a1", true, "dark blue", 3);
        assertTrue(url, url.startsWith("http://ads.server.example/api/zero/ads?appid=my%20app&type=popup&id=a1"
                + "&buy=true&theme=dark%20blue&theme_num=3&device_id=dev%201&device_name="));
        Uri uri = Uri.parse(url);
        assertEquals(android.os.Build.VERSION.RELEASE, uri.getQueryParameter("os_ver"));
        assertTrue(uri.getQueryParameter("display").matches("\\d+\\*\\d+"));
        assertEquals(context.getPackageName(), uri.getQueryParameter("app_pkg"));
        assertEquals("US", uri.getQueryParameter("country"));
        assertEquals("12", uri.getQueryParameter("userdate"));
        // The exact count pins the whole parameter set, so adding or dropping a parameter fails
        // here.
        assertEquals(15, uri.getQueryParameterNames().size());

        // A negative user day is worked out from the install time.
        String time = ZeroUrlFactory.assembleGetUpdateTimeUrl(context, "7");
        assertTrue(time, time.startsWith("http://ads.server.example/api/zero/updatetime?appid=7&device_id="));
        // Only non-negativity is checked, because the derived day depends on when the app was
        // installed.
        assertTrue(Integer.parseInt(Uri.parse(time).getQueryParameter("userdate")) >= 0);
    }

    @Test
    public void keysAppIdAndTypeAreReadBackFromUrls() {
        // This shorter overload takes no device id or user day and passes a null id.
        String ads = ZeroUrlFactory.assembleGetAdsUrl(context, "my app", "popup", null, false, "dark blue", 3);
        String time = ZeroUrlFactory.assembleGetUpdateTimeUrl(context, "my app");

        assertEquals(ZeroUrlFactory.assembleGetAdsUrlKey("my app", "popup"), ZeroUrlFactory.getKeyFromUrl(ads));
        // The key keeps the raw values unencoded, joined after "?&", so it equals the key
        // builder's output rather than a prefix of the request URL.
        assertEquals("http://ads.server.example/api/zero/ads?&appid=my app&type=popup", ZeroUrlFactory.getKeyFromUrl(ads));
        assertEquals(ZeroUrlFactory.assembleGetUpdateTimeUrlKey("my app"), ZeroUrlFactory.getKeyFromUrl(time));
        assertEquals("my app_popup", ZeroUrlFactory.getAdsContentKey(ads));
        assertEquals("my app", ZeroUrlFactory.getParamsAppIdFromUrl(time));
        assertEquals("popup", ZeroUrlFactory.getParamsTypeFromUrl(ads));
        assertEquals("ads", ZeroUrlFactory.getUrlType(ads));
        assertEquals("updatetime", ZeroUrlFactory.getUrlType(time));

        // Unrecognised hosts give the "unknown" type and a null key, and null or empty input does
        // not throw.
        assertEquals("unknown", ZeroUrlFactory.getUrlType("http://other.example/api/zero/ads"));
        assertEquals("unknown", ZeroUrlFactory.getUrlType(null));
        assertNull(ZeroUrlFactory.getKeyFromUrl("http://other.example/api/zero/ads"));
        assertNull(ZeroUrlFactory.getKeyFromUrl(""));
    }
}
