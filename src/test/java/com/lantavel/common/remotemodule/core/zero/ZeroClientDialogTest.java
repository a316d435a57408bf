/*
 * Robolectric tests of ZeroClient's ad dialog, built on ZeroClientTestBase's local server and
 * recording listener. They cover a cached ad popping up once, and a popup that waits for an answer
 * and shows when it arrives or is dropped when cancelled. They also cover what yes, no and cancel
 * each start, suppression when the ad's app is installed, and placement over a container. Each
 * test pulls state forward by running the main looper with waitFor.
 */
package com.lantavel.common.remotemodule.core.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantavel.common.remotemodule.core.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZeroClientDialogTest extends ZeroClientTestBase {
    /**
     * A fully set-up Activity, so a dialog built on it can actually show.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private boolean popup(String type) {
        // The trailing arguments are the ones fetchAds posts with, so the popup looks up the ad
        // that fetchAds cached.
        return client.popupAdsDialog(activity, null, 0, 0, 0, 0, null, -1, type, false, "classic", 3);
    }

    private static String text(Dialog dlg, int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    /** Fetches and pops up an ad of a type of its own, so that no request is held back. */
    private Intent click(String adJson, String type, int button) throws Exception {
        answers.put("/api/zero/ads", adJson);
        fetchAds(type);
        assertTrue(popup(type));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Null when the click started nothing, as with the no button.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void cachedAdPopsUpOnceAndItsIdGoesWithTheNextRequest() throws Exception {
        // Dropping confirm makes the yes button fall back to the layout's default text, asserted
        // below as "Install".
        answers.put("/api/zero/ads", AD_JSON.replace("\"confirm\":\"Get it\",", ""));
        fetchAds("popup");
        final String[] setUp = new String[1];
        // The custom hook reads the title while the dialog is set up, showing the text is in place
        // before show.
        assertTrue(client.popupAdsDialog(activity, null, 0, 0, 0, 0,
                dlg -> setUp[0] = text(dlg, R.id.zero_ads_title), -1, "popup", false, "classic", 3));
        // Idles the looper once so the show callback runs and "show:a1" is heard.
        waitFor(() -> true);

        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Star Game", setUp[0]);
        assertEquals("Play now", text(dlg, R.id.zero_ads_message));
        assertEquals("Install", text(dlg, R.id.zero_ads_yes));
        assertEquals("No, thanks", text(dlg, R.id.zero_ads_no));
        assertTrue(heard.contains("show:a1"));

        // Showing the ad has stored it with need_show false, so a second popup is refused and no
        // new dialog appears.
        assertFalse(client.getAds(-1, "popup", false, "classic", 3, true).mNeedShow);
        assertFalse(popup("popup"));
        assertSame(dlg, ShadowDialog.getLatestDialog());
        fetchZeroInterval();
        fetchAds("popup");
        // With the interval at 0 the next request goes out and carries the shown ad's id, where
        // the first one sent id=null.
        assertTrue(requests.get(requests.size() - 1).contains("&id=a1&"));
    }

    @Test
    public void waitingDialogShowsWhenTheAnswerArrives() throws Exception {
        answers.put("/api/zero/ads", AD_JSON);
        // Nothing is cached yet, so popup returns false but leaves a dialog waiting on the
        // request.
        assertFalse(popup("popup"));
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> heard.contains("ads:a1"));

        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Star Game", text(dlg, R.id.zero_ads_title));
        // This answer keeps confirm, so the yes button shows "Get it".
        assertEquals("Get it", text(dlg, R.id.zero_ads_yes));
        assertFalse(client.getAds(-1, "popup", false, "classic", 3, true).mNeedShow);
    }

    @Test
    public void cancelDropsTheWaitingDialog() throws Exception {
        answers.put("/api/zero/ads", AD_JSON);
        assertFalse(popup("popup"));
        client.cancelPopupAdsDialog(activity, null);
        waitFor(() -> heard.contains("ads:a1"));
        assertNull(ShadowDialog.getLatestDialog());
        // The answer is cached, but since no dialog showed it, it still needs showing.
        assertTrue(client.getAds(-1, "popup", false, "classic", 3, true).mNeedShow);
    }

    @Test
    public void yesOpensTheAdAndNoOrCancelOnlyClose() throws Exception {
        // A non-empty url makes yes open that URL in a browser.
        Intent browser = click(AD_JSON.replace("\"url\":\"\"", "\"url\":\"http://www.example.com/promo\""), "t1", R.id.zero_ads_yes);
        assertEquals("http://www.example.com/promo", browser.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With an empty url, yes opens the store page for the ad's package instead.
        Intent store = click(AD_JSON, "t2", R.id.zero_ads_yes);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.example.game", store.getData().getQueryParameter("id"));
        // The source is the app's own package and the medium is the fixed "zeropopupads".
        assertEquals("utm_source=com.lantavel.common.remotemodule.core&utm_medium=zeropopupads",
                store.getData().getQueryParameter("referrer"));
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertNull(click(AD_JSON, "t3", R.id.zero_ads_no));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        fetchAds("t4");
        assertTrue(popup("t4"));
        // cancel goes through the cancel listener and is heard as "click:dismiss".
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("click:yes", "click:yes", "click:no", "click:dismiss"),
                heard.stream().filter(s -> s.startsWith("click:")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void adOfAnInstalledAppDoesNotShow() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        // Once the ad's package is reported installed, the cached ad is not offered.
        shadowOf(app.getPackageManager()).installPackage(installed);
        answers.put("/api/zero/ads", AD_JSON);
        fetchAds("popup");
        assertFalse(popup("popup"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void containerDialogSitsOnTheContainersWindow() throws Exception {
        View container = new FrameLayout(activity);
        activity.setContentView(container);
        // The content view must be attached and the looper idled before the container has a window
        // token.
        waitFor(() -> true);
        answers.put("/api/zero/ads", AD_JSON);
        fetchAds("popup");
        // Passing no Activity, only a container, makes the dialog take its placement from the
        // container.
        assertTrue(client.popupAdsDialog(null, container, 10, 20, 300, 200, null, -1, "popup", false, "classic", 3));

        WindowManager.LayoutParams lp = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertSame(container.getWindowToken(), lp.token);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, lp.type);
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(lp.x, lp.y, lp.width, lp.height));
        // Cancelling by the container finds the dialog through isDialogFromObject.
        client.cancelPopupAdsDialog(null, container);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
