/*
 * Each MainActivity built under Robolectric acts as one phone, reached through the LanTransfer
 * registered as its WebView's "lan" interface, and phones exchange files over real loopback
 * sockets. Calls to page hooks are observed by reading the last script handed to the WebView, so
 * hook() polls while idling the main looper and consumes each call it sees. Network service
 * discovery is faked by ShadowNsdManager, and the tests fire the discovery and resolve callbacks
 * themselves. Every phone is kept in a list and destroyed after each test, so its sockets and
 * registrations do not carry into the next test.
 */
package app.andy.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

/** Each MainActivity is one phone; the tests call what the page calls, through the JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class LanTransferTest {

    private final List<ActivityController<MainActivity>> phones = new ArrayList<>();

    @After
    public void destroyPhones() {
        // A test may destroy a phone itself, and the isDestroyed check avoids destroying it a
        // second time.
        for (ActivityController<MainActivity> c : phones) if (!c.get().isDestroyed()) c.destroy();
    }

    @Test
    public void startShowsThePageAndStopEndsReceiving() throws Exception {
        MainActivity a = phone(null);
        assertEquals("file:///android_asset/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        String page = new Scanner(a.getAssets().open("index.html"), "UTF-8").useDelimiter("\\A").next();
        // Each hook must be defined in index.html as "window.__lanX = function", and a missing
        // hook is named in the failure message.
        for (String hook : new String[]{ "Peers", "Incoming", "Busy", "OfferTimeout", "Error", "Received",
                "Picked", "PickCancelled", "Sent", "Progress" }) {
            assertTrue(hook, page.contains("window.__lan" + hook + " = function"));
        }

        lan(a).start("Alice");
        JSONObject state = new JSONObject(lan(a).stateJson());
        assertTrue(state.getBoolean("running"));
        assertEquals("Alice", state.getString("name"));
        int port = state.getInt("port");
        // Connecting to the reported port shows that a listener is really open.
        new Socket("127.0.0.1", port).close();
        // The service is registered as "IMChat-" plus the name, and it must advertise the same
        // port that is listening.
        NsdServiceInfo registered = nsd(a).getRegisteredServiceInfo(nsd(a).getRegistrationListener(service("IMChat-Alice")));
        assertEquals(port, registered.getPort());

        // Starting again while running must replace the registration: "IMChat-Bob" is present and
        // "IMChat-Alice" is gone.
        lan(a).start("Bob");
        int restarted = port(a);
        assertNotNull(nsd(a).getRegistrationListener(service("IMChat-Bob")));
        assertNull(nsd(a).getRegistrationListener(service("IMChat-Alice")));

        lan(a).stop();
        state = new JSONObject(lan(a).stateJson());
        assertFalse(state.getBoolean("running"));
        assertEquals(-1, state.getInt("port"));
        // Stopping must push an empty peer list to the page.
        assertEquals(0, new JSONArray(hook(a, "__lanPeers")).length());
        assertRefused(restarted);

        lan(a).start("Alice");
        port = port(a);
        // Destroying the activity must stop LanTransfer through onDestroy, so the port is refused
        // afterwards.
        phones.get(0).destroy();
        assertFalse(lan(a).isRunning());
        assertRefused(port);
    }

    @Test
    public void discoveredPeersAreListedWithoutOwnServiceUntilLost() throws Exception {
        MainActivity a = phone("Alice");
        NsdManager.DiscoveryListener discovery = nsd(a).getDiscoveryListeners(LanTransfer.SERVICE_TYPE).get(0);

        // A found service with the phone's own name must not be resolved.
        discovery.onServiceFound(service("IMChat-Alice"));
        assertNull(nsd(a).getResolveListeners(service("IMChat-Alice")));

        discovery.onServiceFound(service("IMChat-Bob"));
        // The resolved info carries the host and port, and the name the page gets drops the
        // prefix: "IMChat-Bob" is listed as "Bob".
        NsdServiceInfo resolved = service("IMChat-Bob");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(4321);
        nsd(a).getResolveListeners(service("IMChat-Bob")).get(0).onServiceResolved(resolved);
        JSONObject peer = new JSONArray(hook(a, "__lanPeers")).getJSONObject(0);
        assertEquals("Bob", peer.getString("name"));
        assertEquals("127.0.0.1", peer.getString("host"));
        assertEquals(4321, peer.getInt("port"));

        // A lost service must leave the peer list empty again.
        discovery.onServiceLost(service("IMChat-Bob"));
        assertEquals(0, new JSONArray(hook(a, "__lanPeers")).length());
    }

    @Test
    public void pickReportsNameAndSizeOrCancel() throws Exception {
        MainActivity a = phone(null);
        pick(a, file(3000));
        JSONObject picked = new JSONObject(hook(a, "__lanPicked"));
        assertEquals("file", picked.getString("name"));
        assertEquals(3000, picked.getLong("size"));
        assertTrue(lan(a).hasPickedFile());

        // A cancelled pick returns RESULT_CANCELED with null data, and the page only needs the
        // __lanPickCancelled hook to be called.
        lan(a).pickFile();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        hook(a, "__lanPickCancelled");
    }

    @Test
    public void acceptedFileIsSavedToDownloads() throws Exception {
        MainActivity alice = phone("Alice");
        MainActivity bob = phone("Bob");
        File f = file(5000);
        pick(alice, f);
        // Sends straight to Bob's loopback port and skips discovery.
        lan(alice).sendTo("127.0.0.1", port(bob));

        JSONObject offer = new JSONObject(hook(bob, "__lanIncoming"));
        assertEquals("Alice", offer.getString("from"));
        assertEquals("file", offer.getString("name"));
        assertEquals(5000, offer.getLong("size"));
        // The offer's id is what decide uses to answer that offer.
        lan(bob).decide(offer.getString("id"), true);

        assertTrue(new JSONObject(hook(bob, "__lanReceived")).getBoolean("ok"));
        assertTrue(new JSONObject(hook(alice, "__lanSent")).getBoolean("ok"));
        // The picked file is cleared only after a successful send; after a rejection it stays
        // picked so the user can send again.
        assertFalse(lan(alice).hasPickedFile());
        assertEquals("已接收 file（Download/IMChat/share）", await(ShadowToast::getTextOfLatestToast));

        ContentValues saved = shadowOf(bob.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("file", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/IMChat/share", saved.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // The test expects the saved file to be the first row inserted into the fresh shadow
        // resolver, which gives it id 1.
        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        try (InputStream in = bob.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void refusedOffersReachTheSender() throws Exception {
        MainActivity alice = phone("Alice");
        MainActivity bob = phone("Bob");
        MainActivity carol = phone("Carol");

        lan(bob).sendTo("127.0.0.1", port(alice));
        // Sending with nothing picked must fail with "no-file".
        assertEquals("no-file", new JSONObject(hook(bob, "__lanSent")).getString("error"));

        pick(alice, file(100));
        lan(alice).sendTo("127.0.0.1", port(bob));
        lan(bob).decide(new JSONObject(hook(bob, "__lanIncoming")).getString("id"), false);
        assertEquals("rejected", new JSONObject(hook(alice, "__lanSent")).getString("error"));
        assertTrue(lan(alice).hasPickedFile());

        // Alice's second offer is left unanswered, so Bob still has an offer pending when Carol's
        // offer arrives.
        lan(alice).sendTo("127.0.0.1", port(bob));
        hook(bob, "__lanIncoming");
        pick(carol, file(100));
        lan(carol).sendTo("127.0.0.1", port(bob));
        // An offer that arrives while another is pending is reported to the page as busy and is
        // rejected for its sender.
        assertEquals("Carol", new JSONObject(hook(bob, "__lanBusy")).getString("from"));
        assertEquals("rejected", new JSONObject(hook(carol, "__lanSent")).getString("error"));

        lan(bob).stop();
        // Stopping Bob with Alice's offer still pending must reject that offer.
        assertEquals("rejected", new JSONObject(hook(alice, "__lanSent")).getString("error"));

        try (Socket s = new Socket("127.0.0.1", port(alice))) {
            OutputStream out = s.getOutputStream();
            // A hand-written header with only from and name, sent as one line, must get no reply:
            // readLine returns null once Alice closes the connection.
            out.write("{\"from\":\"Dave\",\"name\":\"a.txt\"}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertNull(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
    }

    @Test
    public void openFolderViewsReceivedFolder() {
        MainActivity a = phone(null);
        lan(a).openFolder();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The folder is opened with ACTION_VIEW on a path ending in /Download/IMChat and the type
        // "resource/folder".
        assertTrue(view.getData().getPath().endsWith("/Download/IMChat"));
        assertEquals("resource/folder", view.getType());
    }

    @Test
    public void sanitizeReplacesPathAndReservedCharacters() {
        // Blank or null names become "IMChat_file", and each of / \ : * ? " < > | becomes "_", as
        // the third case shows.
        assertEquals("IMChat_file", LanTransfer.sanitize(" "));
        assertEquals("IMChat_file", LanTransfer.sanitize(null));
        assertEquals("a_b_c_d_e_f_g_h_i_j.txt", LanTransfer.sanitize("a/b\\c:d*e?f\"g<h>i|j.txt"));
    }

    // ── helpers ─────────────────────────────────────────────

    private MainActivity phone(String name) {
        // setup() runs onCreate through onResume, so the WebView and LanTransfer exist before
        // start is called.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        phones.add(c);
        if (name != null) lan(c.get()).start(name);
        // Runs the callbacks that LanTransfer posted through runOnUiThread, such as scripts and
        // toasts.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static WebView web(Activity a) {
        // MainActivity sets the WebView itself as the content view, so it is the only child of
        // android.R.id.content.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static LanTransfer lan(Activity a) {
        return (LanTransfer) shadowOf(web(a)).getJavascriptInterface("lan");
    }

    private static ShadowNsdManager nsd(Activity a) {
        return shadowOf((NsdManager) a.getSystemService(Context.NSD_SERVICE));
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(LanTransfer.SERVICE_TYPE);
        return info;
    }

    private static int port(Activity a) throws Exception {
        return new JSONObject(lan(a).stateJson()).getInt("port");
    }

    private static File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same every time for a given size.
        new Random(size).nextBytes(bytes);
        File f = File.createTempFile("pick", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static void pick(Activity a, File f) {
        lan(a).pickFile();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // The pick must be started as ACTION_OPEN_DOCUMENT with request code 2001, and the result
        // then returns a file: Uri for the temp file.
        assertEquals(2001, started.requestCode);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Waits until the page hook is the last script handed to the WebView, then returns its argument. */
    private static String hook(Activity a, String name) {
        // A hook is expected as "window.X&&window.X(arg)", so removing the prefix and the final
        // ")" leaves the argument; for example "window.__lanSent&&window.__lanSent({"ok":true})"
        // gives {"ok":true}.
        String prefix = "window." + name + "&&window." + name + "(";
        return await(() -> {
            String js = shadowOf(web(a)).getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(prefix)) return null;
            // Evaluating an empty script replaces the last evaluated one, so a later wait for the
            // same hook cannot match this call again.
            web(a).evaluateJavascript("", null); // consumed, so the next wait sees only a new call
            return js.substring(prefix.length(), js.length() - 1);
        });
    }

    private static <T> T await(Supplier<T> probe) {
        // Polls for up to 10 seconds in 10 ms steps, idling the main looper each round, because
        // LanTransfer's callbacks arrive from worker threads and run only when that looper is
        // idled.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            // An interrupt ends the wait early, and the test then fails as timed out.
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        fail("timed out");
        return null;
    }

    /** A closed server socket can take a moment to go while its accept thread wakes. */
    private static void assertRefused(int port) {
        await(() -> {
            // A successful connection returns null so the wait goes on, and a refused one returns
            // the exception, which ends the wait.
            try (Socket s = new Socket("127.0.0.1", port)) { return null; }
            catch (IOException refused) { return refused; }
        });
    }
}
