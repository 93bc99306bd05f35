/*
 * Lets two devices on the same local network exchange one file at a time directly over TCP,
 * finding each other through DNS-SD registration and discovery, and reports peers, offers,
 * progress and results to a web page by evaluating JavaScript callbacks through JsOut. start opens
 * a listening socket on a port the OS picks, advertises it, and browses for other instances; each
 * found service is resolved in turn into the peer map. Each incoming connection runs on the cached
 * pool: its header line becomes the single pending offer, which waits for decide or a timeout, and
 * an accepted offer is streamed into Download/IMChat/share. Sending takes two steps: pickFile and
 * onPickResult record the chosen document's URI, name and size, and sendTo later connects to a
 * peer, writes the header, waits for the reply line and streams the content.
 */
package app.andy.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网面对面文件传输：走本地 TCP（不经过任何服务器），NsdManager/mDNS 同网段发现。
 *
 * 接收：把文件写到 Download/IMChat/share/（Android 10+ 走 MediaStore，无需存储权限）。
 * 发送：调 SAF 文件选择器，通过 ContentResolver 流式读取。
 *
 * 协议（简单文本头行 + 二进制体）：
 *   1) UTF-8 一行 JSON: {"from":"nick","name":"a.jpg","size":12345}\n
 *   2) 对端收到后写一行 JSON: {"accept":true}\n  或  {"accept":false}\n
 *   3) 同意后，发送方原样流式发送 <size> 字节
 */
public class LanTransfer {

    /**
     * Both registered and browsed, so discovery reports only services advertised under this same
     * type.
     */
    static final String SERVICE_TYPE = "_imchat._tcp";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Read timeout set on both ends' sockets; a read that stalls this long throws
     * SocketTimeoutException, which sendTo reports as "timeout".
     */
    private static final int SO_TIMEOUT_MS = 120000;
    /**
     * How long an incoming offer waits for decide before it is answered with a refusal.
     */
    private static final int OFFER_TIMEOUT_MS = 60000;
    /**
     * Request code used by pickFile; the host activity is expected to pass the matching result to
     * onPickResult.
     */
    static final int PICK_FILE_REQ = 2001;

    /**
     * Calls come from pool threads, the accept thread and NSD callbacks as well as the page, so an
     * implementation receives them off the main thread.
     */
    public interface JsOut {
        void eval(String js);
        void toast(String m);
    }

    private final Activity activity;
    private final JsOut jsOut;
    /**
     * Unbounded cached pool: every incoming connection and every sendTo runs as its own task; it
     * is shut down only by destroy.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Shared id counter; incoming ids get the "in" prefix and outgoing ones "out", so ids are
     * unique within this instance.
     */
    private final AtomicLong idGen = new AtomicLong(1);

    // 服务端
    private volatile boolean running = false;
    /**
     * Becomes the advertised service name suffix and the "from" field of outgoing headers; kept
     * across restarts when start receives a blank name.
     */
    private String displayName = "IMChat";
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * -1 means no server is listening; registerService skips advertising while it is negative.
     */
    private volatile int listenPort = -1;
    private NsdManager nsd;
    private NsdManager.RegistrationListener regListener;
    private NsdManager.DiscoveryListener discListener;
    /**
     * Name the system confirms after registration, which can differ from the requested one if it
     * was renamed to avoid a conflict; used to filter out our own service during discovery.
     */
    private String registeredServiceName;

    // 发现
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    /**
     * Found services waiting to be resolved; they are resolved strictly one after another through
     * resolveNext.
     */
    private final Queue<NsdServiceInfo> resolveQueue = new ArrayDeque<>();
    /**
     * True while a resolve is in flight; read and written only under the instance lock together
     * with resolveQueue.
     */
    private boolean resolving = false;

    // 等待用户决策的入站 offer
    private PendingOffer pendingOffer;

    // 待发送的文件，选择与发送分两步：选完通知前端，发送时再连接
    private volatile Uri pendingSendUri;
    /**
     * These three are written together by onPickResult, read as a snapshot by sendTo, and cleared
     * only after a successful send.
     */
    private volatile String pendingSendName;
    /**
     * -1 means the size could not be determined.
     */
    private volatile long pendingSendSize = -1;

    // WiFi 多播锁
    private WifiManager.MulticastLock mcastLock;

    // ── 生命周期 ─────────────────────────────────────────────

    public LanTransfer(Activity activity, JsOut jsOut) {
        this.activity = activity;
        this.jsOut = jsOut;
        this.nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Order matters: the multicast lock is taken first, the server must bind before
     * registerService reads listenPort, and discovery starts last.
     */
    @JavascriptInterface
    public synchronized void start(String displayName) {
        if (displayName != null && !displayName.trim().isEmpty()) this.displayName = displayName.trim();
        // Calling start while running tears down the old socket and listeners first, refusing any
        // waiting offer, so the restart binds a fresh port.
        if (running) stopLocked();
        running = true;
        acquireMulticastLock();
        startServer();
        registerService();
        startDiscovery();
    }

    @JavascriptInterface
    public synchronized void stop() { stopLocked(); }

    /**
     * Runs with the instance lock held, since both callers are synchronized.
     */
    private void stopLocked() {
        // running is cleared before the server socket closes, so the exception the close causes in
        // accept makes the accept loop break instead of retrying.
        running = false;
        if (pendingOffer != null) {
            // Refusing wakes the worker blocked in its wait loop, which then writes a refusal line
            // and closes that connection.
            decideOffer(pendingOffer, false);
            pendingOffer = null;
        }
        if (discListener != null && nsd != null) {
            try { nsd.stopServiceDiscovery(discListener); } catch (Exception ignored) {}
            discListener = null;
        }
        if (regListener != null && nsd != null) {
            try { nsd.unregisterService(regListener); } catch (Exception ignored) {}
            regListener = null;
        }
        // Closing the socket is what unblocks the accept thread; a blocked ServerSocket.accept
        // does not return on interrupt alone.
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
            serverSocket = null;
        }
        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread = null;
        }
        listenPort = -1;
        peers.clear();
        // The page receives an empty peer list once the service stops.
        emitPeers();
        releaseMulticastLock();
    }

    /**
     * Final teardown, not exposed to the page: after stop, shutdownNow interrupts running pool
     * tasks and refuses new ones.
     */
    public void destroy() {
        stop();
        io.shutdownNow();
    }

    @JavascriptInterface
    public boolean isRunning() { return running; }

    /** 当前对等节点 + 自身状态，前端用 */
    @JavascriptInterface
    public String stateJson() {
        // Fields are read without the lock, so this is a best-effort snapshot; if building the
        // JSON throws, a fixed not-running state is returned.
        try {
            JSONObject o = new JSONObject();
            o.put("running", running);
            o.put("name", displayName);
            o.put("port", listenPort);
            o.put("peers", peersJson());
            return o.toString();
        } catch (Exception e) {
            return "{\"running\":false,\"peers\":[]}";
        }
    }

    // ── WiFi 多播锁 ──────────────────────────────────────────

    private void acquireMulticastLock() {
        try {
            // The Wi-Fi service is fetched from the application context rather than from the
            // activity itself.
            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            mcastLock = wm.createMulticastLock("imchat-lan");
            // Not reference counted, so the single release in releaseMulticastLock drops it; the
            // lock stays held while the service runs so multicast DNS packets reach the app.
            mcastLock.setReferenceCounted(false);
            mcastLock.acquire();
        } catch (Exception ignored) {}
    }

    private void releaseMulticastLock() {
        try {
            // isHeld avoids releasing a lock that failed to be acquired.
            if (mcastLock != null && mcastLock.isHeld()) mcastLock.release();
        } catch (Exception ignored) {}
        mcastLock = null;
    }

    // ── 服务端：TCP 接收 ────────────────────────────────────

    private void startServer() {
        try {
            // Port 0 lets the OS choose a free port; the real port is read back for advertising.
            serverSocket = new ServerSocket(0);
            listenPort = serverSocket.getLocalPort();
        } catch (IOException e) {
            // On bind failure the page gets a toast, listenPort is left as it was and no accept
            // thread starts.
            jsOut.toast("局域网接收启动失败：" + e.getMessage());
            return;
        }
        // Local copy, so the thread keeps watching the socket it was started with even after a
        // restart reassigns or nulls serverSocket.
        final ServerSocket ss = serverSocket;
        acceptThread = new Thread(() -> {
            // If an IOException arrives while still running, the loop keeps accepting. Once
            // running is false or its own socket is closed, the loop stops.
            while (running && !ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    // handleIncoming only queues the work on the pool, so the loop returns to
                    // accept immediately.
                    handleIncoming(s);
                } catch (IOException e) {
                    if (!running) break;
                }
            }
        }, "imchat-lan-accept");
        acceptThread.start();
    }

    private void registerService() {
        if (listenPort < 0) return;
        NsdServiceInfo info = new NsdServiceInfo();
        // 实例名 = "IMChat-<昵称>"
        info.setServiceName("IMChat-" + displayName);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(listenPort);
        // Only success is handled: the confirmed name is stored for self-filtering, and failures
        // are not reported to the page.
        regListener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo info) {
                registeredServiceName = info.getServiceName();
            }
            @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
            @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
        };
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, regListener); }
        catch (Exception ignored) {}
    }

    // ── 发现 ────────────────────────────────────────────────

    private void startDiscovery() {
        discListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) {}
            @Override public void onDiscoveryStopped(String serviceType) {}
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {}
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                // Our own advertisement is skipped before resolving; the same check runs again on
                // the resolved info.
                if (registeredServiceName != null && registeredServiceName.equals(info.getServiceName())) return;
                enqueueResolve(info);
            }
            @Override public void onServiceLost(NsdServiceInfo info) {
                // Peers are keyed by the full service name, the same key resolveNext stores under,
                // and the page is told only when an entry was actually removed.
                if (peers.remove(info.getServiceName()) != null) emitPeers();
            }
        };
        try { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discListener); }
        catch (Exception ignored) {}
    }

    /**
     * Starts a resolve chain only when none is active, so at most one resolve is outstanding; e.g.
     * three services found together: the first is resolved at once and the other two are polled as
     * each callback finishes.
     */
    private synchronized void enqueueResolve(NsdServiceInfo info) {
        resolveQueue.add(info);
        if (!resolving) {
            resolving = true;
            resolveNext();
        }
    }

    private void resolveNext() {
        NsdServiceInfo info;
        synchronized (this) {
            // Polling and clearing the flag share the lock with enqueueResolve, so a service added
            // just as the queue empties still starts a new chain.
            info = resolveQueue.poll();
            if (info == null) { resolving = false; return; }
        }
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                // A failed resolve still advances the queue; otherwise resolving would stay true
                // and later services would never be resolved.
                @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) { resolveNext(); }
                @Override public void onServiceResolved(NsdServiceInfo resolved) {
                    // Results without a host or with port 0 are dropped silently.
                    if (resolved.getHost() != null && resolved.getPort() > 0) {
                        // 跳过本机
                        if (registeredServiceName == null || !registeredServiceName.equals(resolved.getServiceName())) {
                            String svcName = resolved.getServiceName();
                            // 去掉 "IMChat-" 前缀好看一点
                            String shown = svcName != null && svcName.startsWith("IMChat-") ? svcName.substring("IMChat-".length()) : svcName;
                            // A service resolved again overwrites its entry, so a new address or
                            // port replaces the old one.
                            peers.put(svcName, new Peer(shown, resolved.getHost().getHostAddress(), resolved.getPort()));
                            emitPeers();
                        }
                    }
                    resolveNext();
                }
            });
        } catch (Exception e) {
            // A resolveService call that throws synchronously is skipped the same way as a failed
            // resolve.
            resolveNext();
        }
    }

    /**
     * One resolved service: display name without the prefix, plus host address text and port for
     * sendTo.
     */
    private static class Peer {
        String name; String host; int port;
        Peer(String name, String host, int port) { this.name = name; this.host = host; this.port = port; }
    }

    /**
     * Built from the live concurrent map on every call; a peer whose JSON cannot be built is left
     * out.
     */
    private JSONArray peersJson() {
        JSONArray a = new JSONArray();
        for (Peer p : peers.values()) {
            try {
                JSONObject o = new JSONObject();
                o.put("name", p.name); o.put("host", p.host); o.put("port", p.port);
                a.put(o);
            } catch (Exception ignored) {}
        }
        return a;
    }

    private void emitPeers() {
        // The guard makes the call a no-op when the page has not defined the callback; the array
        // text is embedded directly as a JavaScript literal.
        jsOut.eval("window.__lanPeers&&window.__lanPeers(" + peersJson().toString() + ")");
    }

    // ── 接收 ────────────────────────────────────────────────

    private static class PendingOffer {
        /**
         * The socket stays open while the user decides, so the reply line can be written
         * afterwards on the same connection.
         */
        final String id; final Socket socket; final String from; final String name; final long size;
        /**
         * Set under the offer's monitor by decideOffer; volatile also makes it visible to the
         * unsynchronized reads after the wait loop.
         */
        volatile boolean decided = false;
        PendingOffer(String id, Socket s, String from, String name, long size) {
            this.id = id; this.socket = s; this.from = from; this.name = name; this.size = size;
        }
    }
    /**
     * Each choice is kept here by offer id until the worker reads it and removes the entry.
     */
    private final Map<String, Boolean> decisions = new ConcurrentHashMap<>();

    private void handleIncoming(Socket socket) {
        io.execute(() -> {
            // The id is taken before parsing, so connections that are dropped also consume a
            // number.
            String id = "in" + idGen.getAndIncrement();
            try {
                // The timeout also bounds the header read: a connection that sends nothing is
                // dropped after two minutes.
                socket.setSoTimeout(SO_TIMEOUT_MS);
                BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = r.readLine();
                // A peer that closes before sending a header line is dropped without a reply.
                if (line == null) { closeQuietly(socket); return; }
                // Malformed JSON throws, and the catch below closes the socket without a reply.
                JSONObject o = new JSONObject(line);
                String from = o.optString("from", "对方");
                String name = o.optString("name", "file");
                long size = o.optLong("size", -1);
                // A missing or negative size is dropped without a reply; a size of 0 is accepted
                // and yields an empty file.
                if (size < 0) { closeQuietly(socket); return; }
                PendingOffer offer = new PendingOffer(id, socket, from, name, size);
                // Only one offer can wait at a time; pendingOffer is cleared once the wait ends,
                // so a new offer may arrive while a previous file is still being received.
                synchronized (this) {
                    if (pendingOffer != null) {
                        // 正忙着收另一个，直接拒
                        writeAccept(socket, false);
                        closeQuietly(socket);
                        jsOut.eval("window.__lanBusy&&window.__lanBusy(" + offerJson(offer) + ")");
                        return;
                    }
                    pendingOffer = offer;
                }
                jsOut.eval("window.__lanIncoming&&window.__lanIncoming(" + offerJson(offer) + ")");
                // 等 UI 决策
                long deadline = System.currentTimeMillis() + OFFER_TIMEOUT_MS;
                // The loop rechecks decided and the remaining time after every wake-up; e.g.
                // decide after 5 s wakes it through notifyAll and it exits, while an interrupt
                // breaks out undecided.
                synchronized (offer) {
                    while (!offer.decided && System.currentTimeMillis() < deadline) {
                        long left = deadline - System.currentTimeMillis();
                        try { offer.wait(Math.max(1, left)); } catch (InterruptedException ignored) { break; }
                    }
                }
                synchronized (this) {
                    // Cleared only if still ours, since stopLocked may already have cleared or
                    // replaced it.
                    if (pendingOffer == offer) pendingOffer = null;
                }
                // Accepting needs both a decision and a stored TRUE; a timeout or interrupt
                // therefore always means refusal.
                boolean accept = offer.decided && Boolean.TRUE.equals(decisions.get(offer.id));
                decisions.remove(offer.id);
                if (!offer.decided) {
                    // The timeout notice is sent only when nobody decided; the peer still receives
                    // a refusal line.
                    jsOut.eval("window.__lanOfferTimeout&&window.__lanOfferTimeout(" + JSONObject.quote(offer.id) + ")");
                }
                // The reply must be written before any file bytes are read, because the sender
                // blocks on this line.
                writeAccept(socket, accept);
                if (!accept) { closeQuietly(socket); return; }
                receiveFile(offer, socket, r);
            } catch (Exception e) {
                closeQuietly(socket);
            }
        });
    }

    /**
     * Falls back to "{}" if the object cannot be built.
     */
    private String offerJson(PendingOffer o) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", o.id); obj.put("from", o.from); obj.put("name", o.name); obj.put("size", o.size);
            return obj.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** 前端用户点同意/拒绝 */
    @JavascriptInterface
    public void decide(String offerId, boolean accept) {
        // An id that does not match the current offer (expired, already decided or busy-refused)
        // is ignored silently.
        PendingOffer offer;
        synchronized (this) {
            offer = pendingOffer != null && pendingOffer.id.equals(offerId) ? pendingOffer : null;
        }
        if (offer == null) return;
        decideOffer(offer, accept);
    }

    private void decideOffer(PendingOffer offer, boolean accept) {
        // The choice is stored before decided is set, so a worker that sees decided true also
        // finds it in the map.
        decisions.put(offer.id, accept);
        synchronized (offer) {
            offer.decided = true;
            offer.notifyAll();
        }
    }

    private void receiveFile(PendingOffer offer, Socket socket, BufferedReader headerReader) throws IOException {
        InputStream in = socket.getInputStream();
        String safeName = sanitize(offer.name);
        OutputStream out = null;
        // Default message for the pre-Android-10 path, where openDownloadOutput returns null
        // without permission; an IOException's message replaces it.
        String err = "没有存储权限";
        try { out = openDownloadOutput(safeName); } catch (IOException e) { err = e.getMessage(); }
        if (out == null) {
            // The sender has already been told to send, so closing the socket here makes its
            // writes fail.
            jsOut.eval("window.__lanError&&window.__lanError(" + JSONObject.quote(offer.id) + "," + JSONObject.quote("保存文件失败：" + err) + ")");
            closeQuietly(socket);
            return;
        }
        long total = offer.size;
        long done = 0;
        byte[] buf = new byte[64 * 1024];
        int n;
        long lastEmit = 0;
        try {
            // Each read asks only for the remaining bytes, so nothing past the declared size is
            // consumed; e.g. total 100000: the first read asks for up to 65536, later reads for at
            // most what is left. The loop ends at total or on EOF.
            while (done < total && (n = in.read(buf, 0, (int) Math.min(buf.length, total - done))) >= 0) {
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // Progress is throttled to about one update per 200 ms, plus a final one when the
                // last byte arrives.
                if (now - lastEmit > 200 || done == total) {
                    emitProgress(offer.id, "in", done, total);
                    lastEmit = now;
                }
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            try { out.close(); } catch (IOException ignored) {}
            closeQuietly(socket);
        }
        // An early EOF or a failed read or write leaves done below total. The result then reports
        // ok=false and size=done.
        boolean ok = done == total;
        try {
            JSONObject res = new JSONObject();
            res.put("id", offer.id); res.put("from", offer.from); res.put("name", safeName);
            res.put("size", done); res.put("ok", ok);
            jsOut.eval("window.__lanReceived&&window.__lanReceived(" + res.toString() + ")");
        } catch (Exception ignored) {}
        // The toast appears only when the whole declared size arrived.
        if (ok) jsOut.toast("已接收 " + safeName + "（Download/IMChat/share）");
    }

    /**
     * The writer is flushed but not closed, because closing it would also close the socket's
     * stream; write failures are ignored.
     */
    private void writeAccept(Socket socket, boolean accept) {
        try {
            OutputStreamWriter w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            w.write(accept ? "{\"accept\":true}\n" : "{\"accept\":false}\n");
            w.flush();
        } catch (IOException ignored) {}
    }

    // ── 发送：SAF 选文件，用户点发送按钮后才连接 ─────────────────

    @JavascriptInterface
    public void pickFile() {
        // Opens the system document picker for any openable file of any MIME type.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result arrives asynchronously in the host activity, which must forward it to
        // onPickResult.
        try { activity.startActivityForResult(intent, PICK_FILE_REQ); }
        catch (ActivityNotFoundException e) { jsOut.toast("找不到文件选择器"); }
    }

    /**
     * A cancelled pick or an empty result keeps any earlier pick and only notifies the page.
     */
    public void onPickResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            jsOut.eval("window.__lanPickCancelled&&window.__lanPickCancelled()");
            return;
        }
        Uri uri = data.getData();
        try {
            // Persistable read access keeps the URI readable until sendTo runs; if the provider
            // does not offer it, the failure is ignored.
            activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}

        String name = "file";
        long size = -1;
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(uri,
                    new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
            // Name and size come from OpenableColumns; missing or null columns leave "file" and
            // -1.
            if (c != null && c.moveToFirst()) {
                int iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int iSize = c.getColumnIndex(OpenableColumns.SIZE);
                if (iName >= 0) name = c.getString(iName);
                if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize);
            }
        } catch (Exception ignored) {} finally { if (c != null) c.close(); }

        // When the provider reports no size, the whole content is read once on the caller's thread
        // just to count bytes; if that also fails, size stays -1.
        if (size < 0) {
            try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
                if (is != null) {
                    long total = 0; byte[] b = new byte[8192]; int n;
                    while ((n = is.read(b)) != -1) total += n;
                    size = total;
                }
            } catch (Exception ignored) {}
        }

        // Replaces any earlier pick; nothing is connected or sent until sendTo.
        pendingSendUri = uri;
        pendingSendName = name;
        pendingSendSize = size;

        try {
            JSONObject obj = new JSONObject();
            obj.put("name", name);
            obj.put("size", size);
            jsOut.eval("window.__lanPicked&&window.__lanPicked(" + obj.toString() + ")");
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public boolean hasPickedFile() { return pendingSendUri != null; }

    @JavascriptInterface
    public void sendTo(String host, int port) {
        // Snapshot of the pick, so a new pick made during the transfer does not change what this
        // task sends.
        final Uri uri = pendingSendUri;
        final String name = pendingSendName;
        final long size = pendingSendSize;
        if (uri == null) {
            // Without a picked file the page immediately gets a failed result with error "no-file"
            // and an empty id.
            jsOut.eval("window.__lanSent&&window.__lanSent({\"id\":\"\",\"name\":\"\",\"size\":0,\"ok\":false,\"error\":\"no-file\"})");
            return;
        }
        final String sid = "out" + idGen.getAndIncrement();
        io.execute(() -> {
            Socket s = new Socket();
            boolean ok = false;
            String err = "";
            try {
                // Connect waits at most 15 s; a timeout here or on any later read ends up as
                // "timeout".
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                s.setSoTimeout(SO_TIMEOUT_MS);
                OutputStream out = s.getOutputStream();
                InputStream in = s.getInputStream();
                // 写头部
                JSONObject hdr = new JSONObject();
                hdr.put("from", displayName);
                hdr.put("name", name);
                // size may be -1 when unknown; the receiver drops such headers without a reply, so
                // readLine below gets end of stream and the result is "rejected".
                hdr.put("size", size);
                OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                w.write(hdr.toString() + "\n");
                w.flush();
                // 读响应（只有一行）
                BufferedReader rr = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // Blocks while the remote user decides; the receiver answers within its 60 s offer
                // timeout, well inside the 120 s read timeout.
                String respLine = rr.readLine();
                boolean accept = false;
                if (respLine != null) {
                    // A missing or unparsable reply counts as a refusal.
                    try { accept = new JSONObject(respLine).optBoolean("accept", false); } catch (Exception ignored) {}
                }
                if (!accept) {
                    err = "rejected";
                } else {
                    // 流式发送
                    InputStream is = activity.getContentResolver().openInputStream(uri);
                    if (is == null) throw new IOException("无法读取所选文件");
                    byte[] buf = new byte[64 * 1024];
                    long done = 0; int n;
                    long lastEmit = 0;
                    try {
                        // Streams the content to its end regardless of the declared size; the
                        // receiver stops reading at the size it was given.
                        while ((n = is.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            // Progress is throttled to about 200 ms; a final update always follows
                            // the loop.
                            if (now - lastEmit > 200) {
                                emitProgress(sid, "out", done, size);
                                lastEmit = now;
                            }
                        }
                    } finally { is.close(); }
                    out.flush();
                    emitProgress(sid, "out", done, size);
                    // Success when the byte count matches the header or the size was unknown; e.g.
                    // header 5000 but only 4000 bytes read gives "short-write".
                    ok = done == size || size < 0;
                    if (!ok) err = "short-write";
                }
            } catch (SocketTimeoutException e) {
                err = "timeout";
            } catch (Exception e) {
                // Other failures report the exception message, or "failed" when it has none.
                err = e.getMessage() == null ? "failed" : e.getMessage();
            } finally {
                // The socket is closed on every path before the result is reported.
                closeQuietly(s);
            }
            try {
                JSONObject res = new JSONObject();
                res.put("id", sid); res.put("to", host);
                res.put("name", name); res.put("size", size); res.put("ok", ok);
                if (!ok) res.put("error", err);
                jsOut.eval("window.__lanSent&&window.__lanSent(" + res.toString() + ")");
            } catch (Exception ignored) {}
            // After a failure the pick is kept, so the page can retry the same file.
            if (ok) {
                // 发送完成后清除已选文件状态
                pendingSendUri = null; pendingSendName = null; pendingSendSize = -1;
            }
        });
    }

    /**
     * total can be -1 for an outgoing file of unknown size.
     */
    private void emitProgress(String id, String dir, long done, long total) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("dir", dir); o.put("done", done); o.put("total", total);
            jsOut.eval("window.__lanProgress&&window.__lanProgress(" + o.toString() + ")");
        } catch (Exception ignored) {}
    }

    // ── 文件写入 ────────────────────────────────────────────

    private OutputStream openDownloadOutput(String name) throws IOException {
        // Android 10 and later: a MediaStore Downloads entry under Download/IMChat/share, needing
        // no storage permission; insert or open failures become IOExceptions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/IMChat/share");
            Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("insert failed");
            OutputStream out = activity.getContentResolver().openOutputStream(uri);
            if (out == null) throw new IOException("open failed");
            return out;
        } else {
            // Older versions need WRITE_EXTERNAL_STORAGE; null tells receiveFile that permission
            // is missing.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "IMChat/share");
            // The mkdirs result is not checked; if the folder cannot be created, the
            // FileOutputStream constructor throws.
            if (!dir.exists()) dir.mkdirs();
            // A file already present under the same name is truncated and overwritten.
            return new FileOutputStream(new File(dir, name));
        }
    }

    /**
     * Each of \ / : * ? " < > | becomes an underscore, e.g. "a/b:c.txt" becomes "a_b_c.txt"; null
     * or blank names become "IMChat_file".
     */
    static String sanitize(String name) {
        if (name == null || name.trim().isEmpty()) return "IMChat_file";
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** 打开 Download/IMChat 目录（打不开时降级到存储设置页或 Download 目录） */
    @JavascriptInterface
    public void openFolder() {
        // 优先：用 ACTION_VIEW + resource/folder 调起「文件」类 app
        Uri folderUri = Uri.parse("file://" + new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IMChat").getAbsolutePath());
        // Three intents are tried in order; each successful start returns, and only the last
        // failure shows a toast.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(folderUri, "resource/folder");
        // NEW_TASK lets the viewer open as a separate task from the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return;
        } catch (Exception ignored) {}

        // 降级：打开内部存储设置页
        try {
            // Second attempt: the system internal storage settings screen.
            Intent si = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            activity.startActivity(si);
            return;
        } catch (Exception ignored) {}

        // 最终降级：ACTION_VIEW file resource/folder 打开 file:// Download
        try {
            // Third attempt: the Download root itself instead of its IMChat subfolder.
            Intent fi = new Intent(Intent.ACTION_VIEW);
            fi.setDataAndType(Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()), "resource/folder");
            fi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(fi);
        } catch (Exception ignored) {
            jsOut.toast("打不开文件夹，请到文件管理器的 Download/IMChat 里查看");
        }
    }

    /**
     * Null-safe and swallows close errors, so it can be called on any path, including after the
     * socket is already closed.
     */
    private void closeQuietly(Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
}
