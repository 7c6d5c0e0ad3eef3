/*
 * Stand-in for the camera's own HTTP server on the LAN (and in access-point mode), on this machine.
 * It answers for one camera of the P2P stand-in (com.tutk.IOTC.StandInCamera) and shares its settings
 * map, its frames and its speaker recording:
 * - GET /param.cgi?action=list&group=K and ?action=update&K=V, GET /ioctl.cgi?action=play_mp3|stop_mp3|
 *   factory_default: answered by StandInCamera.cgi (an "Error..." answer gives 404, as an unknown key);
 * - POST /audio.upload?format=file_mp3 (multipart/form-data): the file part is kept in mp3Uploads;
 * - POST /audio.upload?format=g711 (raw socket, multipart header then raw audio until the closing
 *   boundary and the end of the connection): the audio goes to the camera's speaker recording as it comes;
 * - GET /ota.cgi?version=V&url=U&port=P: kept in otaRequests, answers "OK", then the camera reboots:
 *   it answers no request for rebootMillis and comes back with Root.Firmware = V;
 * - GET /media.live?videocodec=h264&resolution=qvga|vga&audio=1|0&event=1|0 (raw socket): an HTTP
 *   header, then packets as mbccommon/stream/LocalStreamThread reads them: 'V' + 7 bytes, 8 bytes with
 *   the size (little endian) at 4..7, the H.264 access unit (10 a second); 'A' + 7 bytes, 4 bytes size,
 *   2048 bytes of 16-bit mono PCM at 11025 Hz (in real time); 'E' + 7 bytes, 8 bytes with the size at
 *   4..7, a 'T' and an 'I' 12-byte event (every 500 ms).
 * The app speaks both plain HTTP (OkHttp) and raw sockets to the one port (camera.port), so this is a
 * plain ServerSocket with a small HTTP/1.1 reader (Content-Length, chunked, or to the end), one thread
 * per connection, every answer closing its connection. A camera that is offline or rebooting closes
 * every connection at once.
 */
package standin.camera;

import com.tutk.IOTC.StandInCamera;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInCameraServer implements Closeable {

    public final StandInCamera camera;
    /** Every request target received ("/param.cgi?..."), in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The file of every /audio.upload?format=file_mp3 upload. */
    public final List<byte[]> mp3Uploads = new CopyOnWriteArrayList<>();
    /** The query of every /ota.cgi request (version, url, port). */
    public final List<Map<String, String>> otaRequests = new CopyOnWriteArrayList<>();
    /** How long the camera stays away after an OTA request. */
    public volatile long rebootMillis = 3000;
    /** Number of /media.live streams open now. */
    public final AtomicInteger liveStreams = new AtomicInteger();

    private volatile long rebootUntil = 0;
    private volatile String rebootVersion = null;
    private ServerSocket server;
    private Thread acceptor;
    private volatile boolean closed = false;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public StandInCameraServer(StandInCamera camera) {
        this.camera = camera;
    }

    /** Starts listening on 127.0.0.1 at a free port; returns the port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        acceptor = new Thread(this::acceptLoop, "stand-in camera http " + camera.uid);
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** True while the camera is rebooting after an OTA request. */
    public boolean rebooting() {
        if (rebootVersion != null && System.currentTimeMillis() >= rebootUntil) {
            synchronized (this) {
                if (rebootVersion != null) {
                    camera.settings.put("Root.Firmware", rebootVersion);
                    camera.settings.put("Root.Properties.Firmware.Version", rebootVersion);
                    rebootVersion = null;
                }
            }
        }
        return rebootVersion != null;
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) closeQuietly(s);
        try {
            if (acceptor != null) acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            if (!camera.online || rebooting()) {
                closeQuietly(socket);
                continue;
            }
            sockets.add(socket);
            Thread t = new Thread(() -> {
                try {
                    serve(socket);
                } catch (IOException ignored) {
                    // the app went away
                } finally {
                    sockets.remove(socket);
                    closeQuietly(socket);
                }
            }, "stand-in camera connection");
            t.setDaemon(true);
            t.start();
        }
    }

    // ---------------------------------------------------------------- one request

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(20000);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return;
        String method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        requests.add(target);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));

        if (path.equals("/media.live")) {
            stream(out, query);
            return;
        }
        if (path.equals("/audio.upload") && "g711".equals(query.get("format"))) {
            receiveG711(in, headers);
            respond(out, 200, "OK");
            return;
        }
        byte[] body = "POST".equals(method) ? readBody(in, headers) : new byte[0];
        if (path.equals("/audio.upload") && "file_mp3".equals(query.get("format"))) {
            byte[] file = multipartFile(body, headers.get("content-type"));
            if (file == null) {
                respond(out, 400, "Error: no file");
            } else {
                mp3Uploads.add(file);
                respond(out, 200, "OK");
            }
            return;
        }
        if (path.equals("/ota.cgi")) {
            otaRequests.add(query);
            respond(out, 200, "OK");
            synchronized (this) {
                rebootVersion = query.containsKey("version") ? query.get("version") : camera.settings.get("Root.Firmware");
                rebootUntil = System.currentTimeMillis() + rebootMillis;
            }
            return;
        }
        if (path.equals("/param.cgi") || path.equals("/ioctl.cgi")) {
            String answer = camera.cgi(decode(target));
            respond(out, answer.startsWith("Error") ? 404 : 200, answer + "\n");
            return;
        }
        respond(out, 404, "Error: unknown request " + path);
    }

    private static void respond(OutputStream out, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: text/plain\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // ---------------------------------------------------------------- /media.live

    private void stream(OutputStream out, Map<String, String> query) throws IOException {
        boolean vga = !"qvga".equals(query.get("resolution"));
        boolean audio = "1".equals(query.get("audio"));
        boolean events = "1".equals(query.get("event"));
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // the first call encodes the pictures (a few seconds under Robolectric), then they are kept
        byte[][] frames = vga ? StandInCamera.h264Frames(640, 480) : StandInCamera.h264Frames(320, 240);
        liveStreams.incrementAndGet();
        try {
            long start = System.currentTimeMillis();
            long nextVideo = start;
            long nextEvent = start;
            long audioSent = 0;
            int frameNo = 0;
            int audioPacket = 2 * StandInCamera.AUDIO_FRAME_BYTES;
            while (!closed && camera.online && !rebooting()) {
                long now = System.currentTimeMillis();
                if (now >= nextVideo) {
                    byte[] frame = frames[frameNo % frames.length];
                    byte[] head = new byte[16];
                    head[0] = 'V';
                    head[1] = (byte) (frameNo % frames.length == 0 ? 1 : 0);
                    putInt(head, 8, (int) (now - start));
                    putInt(head, 12, frame.length);
                    out.write(head);
                    out.write(frame);
                    frameNo++;
                    nextVideo += 1000 / StandInCamera.FRAME_RATE;
                }
                if (audio) {
                    long due = (now - start) * StandInCamera.SAMPLE_RATE * 2 / 1000 / audioPacket;
                    while (audioSent < due) {
                        byte[] head = new byte[12];
                        head[0] = 'A';
                        putInt(head, 8, audioPacket);
                        out.write(head);
                        out.write(StandInCamera.pcmFrame(2 * audioSent));
                        out.write(StandInCamera.pcmFrame(2 * audioSent + 1));
                        audioSent++;
                    }
                }
                if (events && now >= nextEvent) {
                    byte[] t = StandInCamera.eventFrame('T', camera);
                    byte[] i = StandInCamera.eventFrame('I', camera);
                    byte[] head = new byte[16];
                    head[0] = 'E';
                    putInt(head, 12, t.length + i.length);
                    out.write(head);
                    out.write(t);
                    out.write(i);
                    nextEvent += 500;
                }
                out.flush();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            liveStreams.decrementAndGet();
        }
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    // ---------------------------------------------------------------- uploads

    /** Skips the multipart preamble, then records the audio until the closing boundary or the end. */
    private void receiveG711(InputStream in, Map<String, String> headers) throws IOException {
        String boundary = boundary(headers.get("content-type"));
        // preamble: the boundary line, the part headers, an empty line
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            // boundary and part headers
        }
        byte[] tail = ("\r\n--" + (boundary == null ? "" : boundary) + "--").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                pending.write(buf, 0, n);
                byte[] all = pending.toByteArray();
                int end = indexOf(all, tail, 0);
                if (end >= 0) {
                    camera.recordSpeaker(all, 0, end);
                    return;
                }
                // keep back what could be the start of the closing boundary
                int keep = Math.min(all.length, tail.length + 2);
                camera.recordSpeaker(all, 0, all.length - keep);
                pending.reset();
                pending.write(all, all.length - keep, keep);
            }
        } catch (java.net.SocketTimeoutException ignored) {
            // the app stopped sending without closing
        }
        byte[] rest = pending.toByteArray();
        int end = indexOf(rest, tail, 0);
        camera.recordSpeaker(rest, 0, end >= 0 ? end : rest.length);
    }

    private static byte[] multipartFile(byte[] body, String contentType) {
        String boundary = boundary(contentType);
        if (boundary == null) return null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), at);
            if (headersEnd < 0) return null;
            String partHeaders = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), headersEnd + 4);
            if (next < 0) return null;
            if (partHeaders.contains("name=\"file\"")) {
                byte[] file = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, file, 0, file.length);
                return file;
            }
            at = next + 2;
        }
        return null;
    }

    private static String boundary(String contentType) {
        if (contentType == null) return null;
        int i = contentType.indexOf("boundary=");
        if (i < 0) return null;
        String b = contentType.substring(i + "boundary=".length()).trim();
        int semi = b.indexOf(';');
        if (semi >= 0) b = b.substring(0, semi);
        if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
        return b;
    }

    // ---------------------------------------------------------------- HTTP reading

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = headers.get("content-length");
        if (length != null) {
            int n = Integer.parseInt(length.trim());
            byte[] buf = new byte[n];
            int total = 0;
            while (total < n) {
                int r = in.read(buf, total, n - total);
                if (r < 0) break;
                total += r;
            }
            body.write(buf, 0, total);
        } else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            String sizeLine;
            while ((sizeLine = readLine(in)) != null) {
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    while ((sizeLine = readLine(in)) != null && !sizeLine.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                byte[] buf = new byte[size];
                int total = 0;
                while (total < size) {
                    int r = in.read(buf, total, size - total);
                    if (r < 0) throw new IOException("chunk cut short");
                    total += r;
                }
                body.write(buf);
                readLine(in);
            }
        }
        return body.toByteArray();
    }

    /** One CRLF- (or LF-) ended line, without its end; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        byte[] b = line.toByteArray();
        int len = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
        return new String(b, 0, len, StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> query(String q) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
