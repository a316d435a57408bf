package com.lantavel.common.remotemodule.core.zero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.lantavel.common.remotemodule.core.network.RemoteInteractor;
import com.lantavel.common.remotemodule.core.zero.data.ZeroAdsInfo;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a local server in place of the ad server (reached through the JVM's proxy setting) and an
 * initialised ZeroClient with a listener that records what it hears.
 */
public abstract class ZeroClientTestBase {
    static final String APP_ID = "demo";
    static final String AD_JSON = "{\"id\":\"a1\",\"title\":\"Star Game\",\"desc\":\"Play now\","
            + "\"confirm\":\"Get it\",\"pkg\":\"com.example.game\",\"url\":\"\",\"need_show\":true}";

    /** Path to answer body; a path with no answer gets a 500. */
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /** The request URIs the server received, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** What the listener heard: "post", "updatetime", "ads:<id>", "click:<which>", "show:<id>". */
    final List<String> heard = new CopyOnWriteArrayList<>();
    final ZeroClient.ZeroClientListener listener = new ZeroClient.ZeroClientListener() {
        public void onPostRequest(String appId, String url) { heard.add("post"); }
        public void onGetUpdateTime(String appId, long costTime) { heard.add("updatetime"); }
        public void onGetAds(String appId, String type, ZeroAdsInfo info, long costTime) { heard.add("ads:" + info.mAdsId); }
        public void onAdsDialogClick(String appId, String type, ZeroAdsInfo info, String which) { heard.add("click:" + which); }
        public void onAdsDialogShow(String appId, String type, ZeroAdsInfo info) { heard.add("show:" + info.mAdsId); }
    };

    Application app;
    ZeroClient client;
    private HttpServer server;

    @Before
    public void startServerAndClient() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = (null == body ? "oops" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(null == body ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        app = RuntimeEnvironment.getApplication();
        client = ZeroClient.getInstance();
        client.init(app, APP_ID);
        client.addListener(listener);
    }

    /** Releases the client and starts a new one for the app id, as the next run of the host app would. */
    void restartClient(String appId) {
        client.release();
        client = ZeroClient.getInstance();
        client.init(app, appId);
        client.addListener(listener);
    }

    @After
    public void stopServerAndClient() throws Exception {
        client.release();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // One RemoteInteractor lives per process; each test has an application of its own.
        Field instance = RemoteInteractor.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Field queue = RemoteInteractor.class.getDeclaredField("mQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(instance.get(null))).stop();
        instance.set(null, null);
    }

    /** Runs the main looper, where Volley delivers answers, until the condition holds (5 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts an ads request for the type and waits for its ad to be heard. Other events, such as an
     * earlier dialog's show, can arrive in between.
     */
    void fetchAds(String type) throws InterruptedException {
        int before = heard.size();
        client.postGetAdsRequest(-1, type, false, "classic", 3);
        waitFor(() -> heard.subList(before, heard.size()).stream().anyMatch(s -> s.startsWith("ads:")));
    }

    /** Makes the server set the interval to 0, so that no request is held back. */
    void fetchZeroInterval() throws InterruptedException {
        answers.put("/api/zero/updatetime", "{\"update_time\":0}");
        client.postGetUpdateTimeRequest(-1);
        waitFor(() -> heard.contains("updatetime"));
    }
}
