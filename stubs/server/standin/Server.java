// Stand-in for the app's server: the packet listener (port 6766) and the file listener (port 80), written from the app's calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Both listeners share one handler: POST /upload.do stores a file, GET /upImage/... and /sw/*.apk serve files,
 * any other POST is a command packet (request types 1 and 2, reply form A, or form B for the [city=?] handshake).
 */
public class Server {
    static Server running;
    final Store store = new Store();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    HttpServer commands, fileServer;

    public static void main(String[] args) throws Exception {
        Server s = new Server();
        if (args.length > 0) s.store.load(Path.of(args[0]));
        s.start(false);
        System.out.println("standin server: commands on 127.0.0.1:" + port() + ", files on 127.0.0.1:" + filePort());
    }

    /** Starts the server in this JVM on daemon threads unless it runs already; null if another process holds the port. */
    public static synchronized Server ensureRunning() {
        if (running == null) {
            Server s = new Server();
            try {
                s.start(true);
            } catch (IOException e) {
                return null;
            }
            running = s;
        }
        return running;
    }

    public void reset() {
        store.reset();
        files.clear();
    }

    public void seed(String line) {
        store.seed(line);
    }

    /** Answers one command text as a packet from userId would be answered. */
    public String handle(String userId, String text) {
        return store.handle(userId, text);
    }

    /** A stored or uploaded file by its URL path, e.g. /upImage/202401/02/20240102103000_1000000001.png; null if absent. */
    public byte[] file(String path) {
        return files.get(path);
    }

    static int port() {
        return Integer.getInteger("standin.port", 6766);
    }

    static int filePort() {
        return Integer.getInteger("standin.filePort", 80);
    }

    void start(boolean daemon) throws IOException {
        commands = listen(port(), daemon);
        if (filePort() != port()) {
            try {
                fileServer = listen(filePort(), daemon);
            } catch (IOException e) {
                System.err.println("standin: file port " + filePort() + " unavailable: " + e);
            }
        }
    }

    HttpServer listen(int port, boolean daemon) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        h.createContext("/", this::serve);
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "standin-" + port);
            t.setDaemon(daemon);
            return t;
        };
        h.setExecutor(Executors.newCachedThreadPool(tf));
        Thread t = tf.newThread(h::start); // the dispatcher thread inherits the daemon flag of the thread that starts it
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return h;
    }

    void serve(HttpExchange x) throws IOException {
        try {
            byte[] in = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            if (method.equals("POST") && path.equals("/upload.do")) {
                boolean ok = upload(in, x.getRequestHeaders().getFirst("Content-Type"));
                send(x, ok ? 200 : 400, (ok ? "200" : "bad upload").getBytes(StandardCharsets.ISO_8859_1), "text/plain");
            } else if (method.equals("POST")) {
                send(x, 200, packet(in), "application/octet-stream");
            } else {
                byte[] f = method.equals("GET") ? files.get(path) : null;
                if (f == null && method.equals("GET") && path.matches("/sw/[^/]+\\.apk"))
                    f = Arrays.copyOf(("stand-in placeholder for " + path.substring(4) + "\n").getBytes(StandardCharsets.ISO_8859_1),
                            512 * 1024); // an apk's size: the first 4 KB read is under 1%, so the download shows its progress
                String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                send(x, f == null ? 404 : 200, f == null ? "not found".getBytes(StandardCharsets.ISO_8859_1) : f, f == null ? "text/plain" : type);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "error".getBytes(StandardCharsets.ISO_8859_1), "text/plain");
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }

    /** Request: type 1 = 01 00 len verify(8) userid(10) 10 batch(8) text; type 2 = 02 00 len verify(8) userid(10) 10 text. */
    byte[] packet(byte[] in) {
        int off = in.length > 0 && in[0] == 1 ? 31 : 23;
        String uid = in.length >= 22 ? new String(in, 12, 10, StandardCharsets.ISO_8859_1) : "0000000000";
        String text = in.length > off ? new String(in, off, in.length - off, StandardCharsets.UTF_8) : "";
        if (text.startsWith("[city=?]")) {
            String id = store.userIdFor(uid);
            return reply(id, store.handle(id, text));
        }
        return reply(null, store.handle(uid, text));
    }

    /** Form A: 02 10 len 00 00 text; form B with id: 01 10 len 04 id(10) 00 text; len = total - 4; never compressed. */
    static byte[] reply(String id, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        int head = id == null ? 6 : 16, len = head - 4 + body.length;
        byte[] out = new byte[head + body.length];
        out[0] = (byte) (id == null ? 2 : 1);
        out[1] = 0x10;
        out[2] = (byte) (len >> 8);
        out[3] = (byte) len;
        if (id != null) {
            out[4] = 4;
            System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, out, 5, 10);
        }
        System.arraycopy(body, 0, out, head, body.length);
        return out;
    }

    /** Multipart as DataProcess.UploadFile sends it; stored where GetPhotoUrl looks: /upImage/[portrait/]yyyyMM/dd/name. */
    boolean upload(byte[] in, String contentType) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        String boundary = "\r\n--" + (b < 0 ? "*****" : contentType.substring(b + 9).replace("\"", "").trim());
        String s = new String(in, StandardCharsets.ISO_8859_1);
        int n1 = s.indexOf("filename=\""), n2 = s.indexOf('"', n1 + 10), start = s.indexOf("\r\n\r\n", n2) + 4, end = s.lastIndexOf(boundary);
        if (n1 < 0 || n2 < 0 || start < 4 || end < start) return false;
        String name = new String(in, n1 + 10, n2 - n1 - 10, StandardCharsets.UTF_8);
        if (name.length() < 8) return false;
        files.put("/upImage/" + (name.contains("_p.") ? "portrait/" : "") + name.substring(0, 6) + "/" + name.substring(6, 8) + "/" + name,
                Arrays.copyOfRange(in, start, end));
        return true;
    }
}
