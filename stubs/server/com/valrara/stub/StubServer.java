// The backend stand-in: a small in-memory HTTP server (the JDK's com.sun.net.httpserver) that
// answers the app's backend endpoints on 127.0.0.1, port 80 for http and 443 for https, on every
// host name and path prefix the app uses (routing on the path's tail after "/api/v1/"). Its
// content comes from the seed data file it is given (stubs/seed.json); every answer is computed
// from that store and the request, in the envelope {"result":{"code":"0",...},"data":...}.
// Paths that are not endpoints are served from the store's files (stubs/static, seed pictures,
// the release APK, uploads). The host names reach it through stubs/hosts
// (-Djdk.net.hosts.file) and the https port uses the self-signed certificate in
// stubs/truststore.jks, which the JVM also trusts (-Djavax.net.ssl.trustStore).
package com.valrara.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 后端替身。启动：StubServer.start(new File("stubs/seed.json"))，或命令行
 * {@code java com.valrara.stub.StubServer stubs/seed.json [http端口 https端口 [keystore]]}。
 */
public final class StubServer {
    /** 各组接口；新的一组加在这里 */
    private static final ApiGroup[] GROUPS = {
            new AccountApi(),
            new SystemApi(),
            new FileApi(),
            new TopicApi(),
            new ExpertApi(),
            new SubjectApi(),
            new FeedbackApi(),
            new ArticleApi(),
            new LiveApi(),
            new VideoApi(),
            new NewYearApi(),
            new QuizApi(),
            new EventApi(),
            new ShopApi(),
            new RedeemCodeApi(),
            new RaffleApi(),
            new PointsApi(),
    };

    private static final String KEYSTORE_PASSWORD = "changeit";
    /** 让本服务停下的路径（只接受本机请求），供另一份本服务接管端口 */
    private static final String STOP_PATH = "/__stub/stop";
    /** 监听的本机地址（-Dstub.address，须与 hosts 文件一致），默认 127.0.0.1 */
    private static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");

    private static StubServer running;

    private final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();
    private final File seedFile;
    private volatile Store store;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    private StubServer(File seedFile) throws IOException, JSONException {
        this.seedFile = seedFile;
        this.store = new Store(seedFile);
        for (ApiGroup group : GROUPS) {
            group.register(this);
        }
    }

    /**
     * 在 80 和 443 端口启动（证书为种子文件旁的 truststore.jks）。已经在运行时只重新载入种子，
     * 回到种子里的数据。
     */
    public static synchronized StubServer start(File seedFile) throws Exception {
        return start(seedFile, 80, 443, new File(seedFile.getAbsoluteFile().getParentFile(), "truststore.jks"));
    }

    public static synchronized StubServer start(File seedFile, int httpPort, int httpsPort, File keyStore)
            throws Exception {
        if (running != null && running.seedFile.getAbsoluteFile().equals(seedFile.getAbsoluteFile())) {
            running.reload();
            return running;
        }
        stop();
        StubServer server = new StubServer(seedFile);
        try {
            server.listen(httpPort, httpsPort, keyStore);
        } catch (BindException taken) {
            // 端口被另一份本服务占着（Robolectric 的另一个沙箱里载入的那份）：请它停下再启动
            askToStop(httpPort, httpsPort);
            server.listen(httpPort, httpsPort, keyStore);
        }
        running = server;
        return server;
    }

    /** 请占着端口的另一份本服务停下，等它释放端口 */
    private static void askToStop(int httpPort, int httpsPort) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", ADDRESS, httpPort, STOP_PATH)
                .openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        try {
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        for (int i = 0; i < 50; i++) {
            try {
                InetAddress loopback = InetAddress.getByName(ADDRESS);
                new ServerSocket(httpPort, 1, loopback).close();
                new ServerSocket(httpsPort, 1, loopback).close();
                return;
            } catch (BindException stillTaken) {
                Thread.sleep(100);
            }
        }
    }

    /** 正在运行的服务，没有时为 null */
    public static synchronized StubServer get() {
        return running;
    }

    /** 正在运行的服务的数据（测试用） */
    public static Store store() {
        StubServer server = get();
        if (server == null) {
            throw new IllegalStateException("后端替身尚未启动");
        }
        return server.store;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** 丢掉运行中的改动，重新载入种子 */
    public void reload() throws IOException, JSONException {
        store = new Store(seedFile);
    }

    /** 登记一个接口，tail 为 "/api/v1/" 之后的路径，例如 "user/login.json" */
    public void route(String tail, Endpoint endpoint) {
        if (routes.put(tail, endpoint) != null) {
            throw new IllegalStateException("接口重复登记: " + tail);
        }
    }

    private void listen(int httpPort, int httpsPort, File keyStore) throws Exception {
        http = null;
        https = null;
        InetAddress loopback = InetAddress.getByName(ADDRESS);
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stub-server-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });
        try {
            KeyStore keys = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(keyStore);
            try {
                keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            // 用当前首选的 TLS 实现：Robolectric 下是它装上的 Conscrypt（JDK 自带的实现在那时初始化会失败）
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            // 现在就初始化 TLS 实现，而不是等第一个连接（那时安全提供者可能已被换掉）
            tls.createSSLEngine();

            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
            http.createContext("/", handler("http"));
            http.setExecutor(executor);
            https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", handler("https"));
            https.setExecutor(executor);
            http.start();
            https.start();
        } catch (Exception e) {
            if (http != null) {
                http.stop(0);
            }
            if (https != null) {
                https.stop(0);
            }
            executor.shutdownNow();
            throw e;
        }
    }

    private HttpHandler handler(final String scheme) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, scheme);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=UTF-8", "服务器错误".getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private void serve(HttpExchange exchange, String scheme) throws Exception {
        if (STOP_PATH.equals(exchange.getRequestURI().getPath())
                && exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            send(exchange, 200, "text/plain; charset=UTF-8", "stopping".getBytes(StandardCharsets.UTF_8));
            Thread stopper = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (StubServer.class) {
                        if (running == StubServer.this) {
                            stop();
                        }
                    }
                }
            }, "stub-server-stop");
            stopper.setDaemon(true);
            stopper.start();
            return;
        }
        Store current = store;
        Request request = new Request(exchange, scheme, current);
        if (request.tail == null) {
            serveFile(exchange, current, request.path);
            return;
        }
        Endpoint endpoint = routes.get(request.tail);
        if (endpoint == null) {
            sendJson(exchange, 404, envelope("404", "接口不存在", null));
            return;
        }
        JSONObject answer;
        synchronized (current) {
            try {
                answer = envelope("0", "成功", endpoint.answer(request));
            } catch (ApiException refused) {
                answer = envelope(refused.code, refused.getMessage(), null);
            }
        }
        sendJson(exchange, 200, answer);
    }

    static JSONObject envelope(String code, String message, Object data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("status", "0".equals(code) ? "OK" : "ERROR");
        JSONObject envelope = new JSONObject();
        envelope.put("result", result);
        if (data != null) {
            envelope.put("data", data);
        }
        return envelope;
    }

    private static void serveFile(HttpExchange exchange, Store current, String path) throws IOException {
        Store.StaticFile file;
        synchronized (current) {
            file = current.file(path);
            if (file == null && path.endsWith("/")) {
                file = current.file(path + "index.html");
            }
        }
        if (file == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = file.bytes;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            // 断点续传：只支持 "bytes=起点-" 和 "bytes=起点-终点"
            String[] ends = range.substring("bytes=".length()).split("-", -1);
            try {
                int from = Integer.parseInt(ends[0].trim());
                int to = ends.length > 1 && ends[1].trim().length() > 0
                        ? Math.min(Integer.parseInt(ends[1].trim()), bytes.length - 1) : bytes.length - 1;
                if (from >= 0 && from <= to) {
                    byte[] part = new byte[to - from + 1];
                    System.arraycopy(bytes, from, part, 0, part.length);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
                    send(exchange, 206, file.contentType, part);
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        send(exchange, 200, file.contentType, bytes);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /**
     * 命令行启动：参数为种子文件，可选 http 端口、https 端口和 keystore。
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("用法: StubServer <seed.json> [http端口 https端口 [keystore]]");
            System.exit(2);
        }
        File seed = new File(args[0]);
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        File keyStore = args.length > 3 ? new File(args[3])
                : new File(seed.getAbsoluteFile().getParentFile(), "truststore.jks");
        start(seed, httpPort, httpsPort, keyStore);
        System.out.println("后端替身已启动: http " + ADDRESS + ":" + httpPort + ", https " + ADDRESS + ":" + httpsPort
                + ", 种子 " + seed);
        Thread.currentThread().join();
    }
}
