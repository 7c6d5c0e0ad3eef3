/*
 * Stand-in for the camera device that the P2P camera SDK (com.tutk.IOTC: IOTCAPIs, AVAPIs) reaches.
 * Pure Java, no native library. This class is the camera model behind those two facades:
 * - cameras known by UID and password in a static registry (add/get/remove/clear);
 * - session mode: P2P (default) or LAN with a remote IP (lan(ip)), as St_SInfo reports it;
 * - one settings map per camera answering the CGI tunnel (ioctl 0x2000 request -> 0x2001 response):
 *   "/param.cgi?action=list&group=K" -> "K=V" lines, "/param.cgi?action=update&K=V[&K2=V2]" -> "OK",
 *   "/ioctl.cgi?action=play_mp3|stop_mp3|factory_default" -> "OK"; the settings key passwordKey
 *   (Root.Wireless.Password) is the camera's access password;
 * - video frames: a short real H.264 stream (jcodec), 10 frames per second, an IDR frame every GOP frames,
 *   frame info byte 2 = 1 on key frames and byte 5 = sequence number, as the app reads them;
 * - audio frames: 16-bit mono PCM at 11025 Hz (a tone), 1024 bytes a frame, in real time;
 * - event frames: 12-byte events, 'T' (temperature, little-endian float at 4..7) and 'I' (flags at byte 3:
 *   bit 0 motion, bit 1 sound), one event per frame every 500 ms;
 * - the speaker channel (ioctl 0x350/0x351 + avServStart/avSendAudioData) recording what it receives.
 * Error codes are the SDK's as the app checks them (see the constants below).
 * The public static helpers (h264Frames, pcmFrame, eventFrame, cgi, recordSpeaker) are shared with the
 * camera's HTTP stand-in on the LAN.
 */
package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Keeps all state in static maps that the two facades share: cameras by UID, sessions by session
 * id, cancelled connects, announced speaker channels, and open channels by AV index. So each
 * facade call looks up its session or channel and checks that session before acting. Calls must
 * come in order: initialize, take a session id, connect, then start a client or server channel on
 * that session. AV calls that check the session return an error code once it is closed, dropped or
 * its camera is offline. No thread of its own produces media: video, audio and events appear only
 * when the app polls, by comparing the clock with times kept in each channel.
 */
public final class StandInCamera {

    // IOTC error codes
    static final int IOTC_ER_NOT_INITIALIZED = -12;
    static final int IOTC_ER_INVALID_SID = -14;
    static final int IOTC_ER_CAN_NOT_FIND_DEVICE = -19;
    static final int IOTC_ER_SESSION_CLOSE_BY_REMOTE = -22;
    /** The device is known but not listening yet: the app waits a second and retries. */
    public static final int IOTC_ER_DEVICE_NOT_LISTENING = -24;
    static final int IOTC_ER_CONNECT_IS_CANCELLED = -27;
    /** A relay could not be set up: the app waits a second and retries. */
    public static final int IOTC_ER_FAIL_SETUP_RELAY = -42;
    /** The device has reached its session limit. */
    public static final int IOTC_ER_DEVICE_EXCEED_MAX_SESSION = -48;
    static final int IOTC_ER_DEVICE_OFFLINE = -90;

    // AV error codes
    public static final int AV_ER_INVALID_ARG = -20000;
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    static final int AV_ER_INVALID_SID = -20010;
    static final int AV_ER_TIMEOUT = -20011;
    static final int AV_ER_DATA_NOREADY = -20012;
    static final int AV_ER_INCOMPLETE_FRAME = -20013;
    static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;

    /** St_SInfo.Mode values. */
    public static final byte MODE_P2P = 0;
    public static final byte MODE_RELAY = 1;
    public static final byte MODE_LAN = 2;

    public static final String DEFAULT_PASSWORD = "12345678";
    public static final String DEFAULT_USER = "admin";

    /** The settings key holding the access password (null: any key ending in "password"). */
    public static volatile String passwordKey = "Root.Wireless.Password";

    static final int IOCTL_CGI_REQ = 0x2000;
    static final int IOCTL_CGI_RES = 0x2001;
    static final int IOCTL_VIDEO_START = 0x01FF;
    static final int IOCTL_VIDEO_STOP = 0x02FF;
    static final int IOCTL_AUDIO_START = 0x0300;
    static final int IOCTL_AUDIO_STOP = 0x0301;
    static final int IOCTL_VIDEO_QUALITY = 0x0320;
    static final int IOCTL_SPEAKER_START = 0x0350;
    static final int IOCTL_SPEAKER_STOP = 0x0351;

    public static final int FRAME_RATE = 10;
    public static final int GOP = 10;
    public static final int SAMPLE_RATE = 11025;
    public static final int AUDIO_FRAME_BYTES = 1024;
    static final long EVENT_PERIOD_MS = 500;

    private static final Map<String, StandInCamera> CAMERAS = new ConcurrentHashMap<>();

    /** Registers (or replaces) a camera. */
    public static StandInCamera add(String uid, String password) {
        StandInCamera camera = new StandInCamera(uid, password);
        CAMERAS.put(uid, camera);
        return camera;
    }

    public static StandInCamera add(String uid) {
        return add(uid, DEFAULT_PASSWORD);
    }

    public static StandInCamera get(String uid) {
        return uid == null ? null : CAMERAS.get(uid);
    }

    public static void remove(String uid) {
        StandInCamera camera = CAMERAS.remove(uid);
        if (camera != null) camera.dropSessions();
    }

    public static void clear() {
        for (String uid : new ArrayList<>(CAMERAS.keySet())) remove(uid);
    }

    // ---------------------------------------------------------------- the camera

    public final String uid;
    private volatile String password;
    /** The settings the CGI tunnel reads and writes (also served by the HTTP stand-in). */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public volatile boolean online = true;
    public volatile boolean listening = true;
    public volatile byte mode = MODE_P2P;
    public volatile String remoteIp = "";
    public volatile int maxSessions = 4;
    public volatile float temperature = 21.5f;
    public volatile boolean motion = false;
    public volatile boolean sound = false;
    public volatile boolean playingMp3 = false;
    /** Every I/O control type received, in order. */
    public final List<Integer> ioctls = new CopyOnWriteArrayList<>();
    /** Every ioctl.cgi action received, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private volatile boolean speakerOn = false;
    private int failCode = 0;
    private int failTimes = 0;

    private StandInCamera(String uid, String password) {
        this.uid = uid;
        this.password = password == null ? DEFAULT_PASSWORD : password;
        resetSettings();
    }

    private void resetSettings() {
        settings.clear();
        settings.put("Root.Properties.Firmware.CodeNumber", "100");
        settings.put("Root.Firmware", "1.0.0");
        settings.put("Root.Properties.OTA.JSONURL", "");
        settings.put("Root.Properties.Firmware.Version", "1.0.0");
        settings.put("Root.Wireless.SSID", "BabyCamera");
        settings.put("Root.Audio.SpeakerVolume", "3");
        settings.put("Root.Audio.MicVolume", "3");
        settings.put("Root.Motion.Enabled", "1");
        settings.put("Root.Motion.Sensitivity", "1");
        settings.put("Root.Motion.Interval", "60");
        settings.put("Root.Sound.Enabled", "1");
        settings.put("Root.Sound.Threshold", "65");
        settings.put("Root.Sound.Interval", "60");
        settings.put("Root.Temperature.Enabled", "1");
        settings.put("Root.Temperature.Low", "16");
        settings.put("Root.Temperature.High", "26");
        settings.put("Root.Temperature.Interval", "60");
        settings.put("Root.ColorLight.Enabled", "0");
        settings.put("Root.ColorLight.Rainbow", "0");
        settings.put("Root.ColorLight.Intensity", "2");
        settings.put("Root.ColorLight.Timer", "15");
        settings.put("Root.ColorLight.TimerEnabled", "0");
        settings.put("Root.ColorLight.Red", "255");
        settings.put("Root.ColorLight.Green", "200");
        settings.put("Root.ColorLight.Blue", "120");
        settings.put("Interface1.Net.IPAddress", remoteIp.isEmpty() ? System.getProperty("camera.address", "192.168.30.1") : remoteIp);
    }

    /** Sessions of this camera are reported as LAN sessions with this remote IP. */
    public StandInCamera lan(String ip) {
        remoteIp = ip;
        mode = MODE_LAN;
        settings.put("Interface1.Net.IPAddress", ip);
        return this;
    }

    public StandInCamera p2p() {
        mode = MODE_P2P;
        remoteIp = "";
        return this;
    }

    public String password() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The next [times] connection attempts fail with [code] (e.g. -24, -42, -48). */
    public synchronized void failConnects(int code, int times) {
        failCode = code;
        failTimes = times;
    }

    public boolean speakerOn() {
        return speakerOn;
    }

    /** What the speaker channel received. */
    public byte[] speakerData() {
        synchronized (speaker) {
            return speaker.toByteArray();
        }
    }

    public void recordSpeaker(byte[] data, int offset, int length) {
        synchronized (speaker) {
            speaker.write(data, offset, length);
        }
    }

    /** Closes every open session of this camera, as if the camera went away. */
    public void dropSessions() {
        for (Session s : SESSIONS.values()) {
            if (s.camera == this) s.closedByRemote = true;
        }
    }

    private boolean isPasswordKey(String key) {
        String k = passwordKey;
        return k != null ? k.equals(key) : key.toLowerCase(Locale.ROOT).endsWith("password");
    }

    /** Answers one CGI request path ("/param.cgi?..." or "/ioctl.cgi?..."). */
    public String cgi(String request) {
        String path = request.trim();
        int q = path.indexOf('?');
        String script = q < 0 ? path : path.substring(0, q);
        Map<String, String> query = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : path.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                if (eq < 0) query.put(pair, "");
                else query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String action = query.remove("action");
        if (script.endsWith("param.cgi") && "list".equals(action)) {
            String group = query.get("group");
            if (group == null) return "Error: no group";
            StringBuilder sb = new StringBuilder();
            synchronized (settings) {
                if (isPasswordKey(group)) {
                    sb.append(group).append('=').append(password);
                } else if (settings.containsKey(group)) {
                    sb.append(group).append('=').append(settings.get(group));
                } else {
                    for (Map.Entry<String, String> e : settings.entrySet()) {
                        if (e.getKey().startsWith(group + ".")) {
                            if (sb.length() > 0) sb.append('\n');
                            sb.append(e.getKey()).append('=').append(e.getValue());
                        }
                    }
                }
            }
            return sb.length() > 0 ? sb.toString() : "Error: no such group " + group;
        }
        if (script.endsWith("param.cgi") && "update".equals(action)) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (isPasswordKey(e.getKey())) password = e.getValue();
                else settings.put(e.getKey(), e.getValue());
            }
            return "OK";
        }
        if (script.endsWith("ioctl.cgi") && action != null) {
            actions.add(action);
            switch (action) {
                case "play_mp3":
                    playingMp3 = true;
                    return "OK";
                case "stop_mp3":
                    playingMp3 = false;
                    return "OK";
                case "factory_default":
                    resetSettings();
                    password = DEFAULT_PASSWORD;
                    return "OK";
                default:
                    return "Error: unknown action " + action;
            }
        }
        return "Error: unknown request " + path;
    }

    // ---------------------------------------------------------------- sessions (IOTCAPIs)

    static final class Session {
        final int sid;
        final StandInCamera camera;
        volatile boolean closedByRemote;
        int nextChannel = 1;

        Session(int sid, StandInCamera camera) {
            this.sid = sid;
            this.camera = camera;
        }
    }

    static volatile boolean initialized = false;
    static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> STOPPED = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_SID = new AtomicInteger(0);

    static int newSessionId() {
        if (!initialized) return IOTC_ER_NOT_INITIALIZED;
        return NEXT_SID.getAndIncrement() & 0x7FFFFFFF;
    }

    static int connect(String uid, int sid) {
        if (!initialized) return IOTC_ER_NOT_INITIALIZED;
        if (STOPPED.remove(sid) != null) return IOTC_ER_CONNECT_IS_CANCELLED;
        StandInCamera camera = get(uid);
        if (camera == null) return IOTC_ER_CAN_NOT_FIND_DEVICE;
        synchronized (camera) {
            if (camera.failTimes > 0) {
                camera.failTimes--;
                return camera.failCode;
            }
        }
        if (!camera.online) return IOTC_ER_DEVICE_OFFLINE;
        if (!camera.listening) return IOTC_ER_DEVICE_NOT_LISTENING;
        int open = 0;
        for (Session s : SESSIONS.values()) {
            if (s.camera == camera && !s.closedByRemote) open++;
        }
        if (open >= camera.maxSessions) return IOTC_ER_DEVICE_EXCEED_MAX_SESSION;
        SESSIONS.put(sid, new Session(sid, camera));
        return sid;
    }

    static void stopConnect(int sid) {
        if (!SESSIONS.containsKey(sid)) STOPPED.put(sid, Boolean.TRUE);
    }

    static int check(int sid, St_SInfo info) {
        Session s = SESSIONS.get(sid);
        if (s == null) return IOTC_ER_INVALID_SID;
        if (s.closedByRemote || !s.camera.online) return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        if (info != null) {
            info.Mode = s.camera.mode;
            byte[] ip = s.camera.remoteIp.getBytes(StandardCharsets.US_ASCII);
            java.util.Arrays.fill(info.RemoteIP, (byte) 0);
            System.arraycopy(ip, 0, info.RemoteIP, 0, Math.min(ip.length, info.RemoteIP.length));
        }
        return 0;
    }

    static void closeSession(int sid) {
        SESSIONS.remove(sid);
        for (Channel c : CHANNELS.values()) {
            if (c.session.sid == sid) CHANNELS.remove(c.avIndex);
        }
    }

    static void closeAll() {
        for (Integer sid : new ArrayList<>(SESSIONS.keySet())) closeSession(sid);
    }

    static int freeChannel(int sid) {
        Session s = SESSIONS.get(sid);
        if (s == null) return IOTC_ER_INVALID_SID;
        synchronized (s) {
            return s.nextChannel++;
        }
    }

    // ---------------------------------------------------------------- channels (AVAPIs)

    static final int KIND_AV = 0;
    static final int KIND_EVENT = 1;
    static final int KIND_SPEAKER = 2;

    static final class Channel {
        final int avIndex;
        final Session session;
        final int kind;
        final LinkedBlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
        volatile boolean videoOn = false;
        volatile boolean vga = true;
        int frameNo = 0;
        long nextFrameAt = 0;
        volatile boolean audioOn = true;
        long audioStart = System.currentTimeMillis();
        long audioDelivered = 0;
        long nextEventAt = 0;
        int eventNo = 0;

        Channel(int avIndex, Session session, int kind) {
            this.avIndex = avIndex;
            this.session = session;
            this.kind = kind;
        }

        StandInCamera camera() {
            return session.camera;
        }
    }

    static final Map<Integer, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_AV_INDEX = new AtomicInteger(0);
    /** Speaker channels announced by ioctl 0x350, per session. */
    private static final Map<String, Boolean> SPEAKER_CHANNELS = new ConcurrentHashMap<>();

    private static int sessionError(Session s) {
        if (s == null) return AV_ER_INVALID_SID;
        if (s.closedByRemote || !s.camera.online || !SESSIONS.containsKey(s.sid)) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        return 0;
    }

    static int clientStart(int sid, String user, String pass, int channel) {
        Session s = SESSIONS.get(sid);
        int err = sessionError(s);
        if (err != 0) return err;
        if (!DEFAULT_USER.equals(user) || pass == null || !pass.equals(s.camera.password)) {
            return AV_ER_WRONG_VIEWACCorPWD;
        }
        int index = NEXT_AV_INDEX.getAndIncrement() & 0x7FFFFFFF;
        CHANNELS.put(index, new Channel(index, s, channel == 0 ? KIND_AV : KIND_EVENT));
        return index;
    }

    static int servStart(int sid, int channel) {
        Session s = SESSIONS.get(sid);
        int err = sessionError(s);
        if (err != 0) return err;
        if (SPEAKER_CHANNELS.remove(sid + ":" + channel) == null) return AV_ER_TIMEOUT;
        int index = NEXT_AV_INDEX.getAndIncrement() & 0x7FFFFFFF;
        CHANNELS.put(index, new Channel(index, s, KIND_SPEAKER));
        s.camera.speakerOn = true;
        return index;
    }

    static void stop(int avIndex) {
        Channel c = CHANNELS.remove(avIndex);
        if (c != null && c.kind == KIND_SPEAKER) c.camera().speakerOn = false;
    }

    static Channel channel(int avIndex) {
        return CHANNELS.get(avIndex);
    }

    static int channelError(Channel c) {
        if (c == null) return AV_ER_INVALID_SID;
        return sessionError(c.session);
    }

    static int sendIoCtrl(int avIndex, int type, byte[] data, int size) {
        Channel c = channel(avIndex);
        int err = channelError(c);
        if (err != 0) return err;
        StandInCamera camera = c.camera();
        camera.ioctls.add(type);
        switch (type) {
            case IOCTL_CGI_REQ:
                answerCgi(c, cgiText(data, size));
                break;
            case IOCTL_VIDEO_START:
                c.videoOn = true;
                c.nextFrameAt = 0;
                break;
            case IOCTL_VIDEO_STOP:
                c.videoOn = false;
                break;
            case IOCTL_AUDIO_START:
                c.audioOn = true;
                c.audioStart = System.currentTimeMillis();
                c.audioDelivered = 0;
                break;
            case IOCTL_AUDIO_STOP:
                c.audioOn = false;
                break;
            case IOCTL_VIDEO_QUALITY:
                // byte 4: 1 = VGA (640x480), 0 = QVGA (320x240); the stream restarts at a key frame
                if (size > 4) c.vga = data[4] == 1;
                c.frameNo = c.frameNo - (c.frameNo % GOP) + GOP;
                c.nextFrameAt = 0;
                break;
            case IOCTL_SPEAKER_START:
                SPEAKER_CHANNELS.put(c.session.sid + ":" + littleEndianInt(data, 0), Boolean.TRUE);
                break;
            case IOCTL_SPEAKER_STOP:
                camera.speakerOn = false;
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * The request is 4 bytes of packet type, 4 bytes of length (either byte order is sent), then the
     * text, zero-padded: the text runs from byte 8 to the first zero byte.
     */
    static String cgiText(byte[] data, int size) {
        int end = 8;
        int limit = Math.min(size, data.length);
        while (end < limit && data[end] != 0) end++;
        return limit <= 8 ? "" : new String(data, 8, end - 8, StandardCharsets.UTF_8);
    }

    /** The answer goes back in chunks of at most 1024 bytes; the last one ends with a zero byte. */
    private static void answerCgi(Channel c, String request) {
        byte[] text = c.camera().cgi(request).getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[text.length + 1];
        System.arraycopy(text, 0, all, 0, text.length);
        int chunk = 1024;
        for (int off = 0; off < all.length; off += chunk) {
            int len = Math.min(chunk, all.length - off);
            byte[] part = new byte[len];
            System.arraycopy(all, off, part, 0, len);
            c.responses.add(part);
        }
    }

    static int recvIoCtrl(int avIndex, int[] type, byte[] buf, int bufSize, int timeoutMs) {
        Channel c = channel(avIndex);
        int err = channelError(c);
        if (err != 0) return err;
        byte[] part;
        try {
            part = c.responses.poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AV_ER_TIMEOUT;
        }
        if (part == null) return AV_ER_TIMEOUT;
        int len = Math.min(part.length, Math.min(bufSize, buf.length));
        System.arraycopy(part, 0, buf, 0, len);
        if (type != null && type.length > 0) type[0] = IOCTL_CGI_RES;
        return len;
    }

    static int recvFrame(int avIndex, byte[] buf, int bufSize, byte[] info, int infoSize, int[] frameNo) {
        Channel c = channel(avIndex);
        int err = channelError(c);
        if (err != 0) return err;
        long now = System.currentTimeMillis();
        if (c.kind == KIND_EVENT) {
            if (now < c.nextEventAt) return AV_ER_DATA_NOREADY;
            c.nextEventAt = now + EVENT_PERIOD_MS;
            byte[] event = c.eventNo++ % 2 == 0 ? eventFrame('T', c.camera()) : eventFrame('I', c.camera());
            if (event.length > Math.min(bufSize, buf.length)) return AV_ER_INCOMPLETE_FRAME;
            System.arraycopy(event, 0, buf, 0, event.length);
            if (frameNo != null && frameNo.length > 0) frameNo[0] = c.eventNo;
            return event.length;
        }
        if (c.kind != KIND_AV || !c.videoOn || now < c.nextFrameAt) return AV_ER_DATA_NOREADY;
        c.nextFrameAt = now + 1000 / FRAME_RATE;
        byte[][] frames = c.vga ? h264Frames(640, 480) : h264Frames(320, 240);
        int index = c.frameNo % GOP;
        byte[] frame = frames[index];
        int seq = c.frameNo & 0xFF;
        c.frameNo++;
        if (frameNo != null && frameNo.length > 0) frameNo[0] = c.frameNo;
        if (info != null) {
            byte[] header = new byte[16];
            header[0] = 0x4E; // H.264 codec id, little endian
            header[2] = (byte) (index == 0 ? 1 : 0); // key frame flag
            header[4] = 1; // viewers online
            header[5] = (byte) seq;
            putLittleEndianInt(header, 12, (int) now);
            System.arraycopy(header, 0, info, 0, Math.min(Math.min(infoSize, info.length), header.length));
        }
        if (frame.length > Math.min(bufSize, buf.length)) return AV_ER_INCOMPLETE_FRAME;
        System.arraycopy(frame, 0, buf, 0, frame.length);
        return frame.length;
    }

    private static long audioAvailable(Channel c) {
        if (!c.audioOn) return 0;
        long due = (System.currentTimeMillis() - c.audioStart) * SAMPLE_RATE * 2 / 1000 / AUDIO_FRAME_BYTES;
        long available = due - c.audioDelivered;
        if (available > 30) {
            // the camera keeps a few seconds at most
            c.audioDelivered = due - 30;
            available = 30;
        }
        return Math.max(available, 0);
    }

    static int checkAudio(int avIndex) {
        Channel c = channel(avIndex);
        int err = channelError(c);
        if (err != 0) return err;
        return c.kind == KIND_AV ? (int) audioAvailable(c) : 0;
    }

    static int recvAudio(int avIndex, byte[] buf, int bufSize, byte[] info, int infoSize, int[] frameNo) {
        Channel c = channel(avIndex);
        int err = channelError(c);
        if (err != 0) return err;
        if (c.kind != KIND_AV || audioAvailable(c) <= 0) return AV_ER_DATA_NOREADY;
        byte[] pcm = pcmFrame(c.audioDelivered);
        c.audioDelivered++;
        int len = Math.min(pcm.length, Math.min(bufSize, buf.length));
        System.arraycopy(pcm, 0, buf, 0, len);
        if (info != null && info.length > 2 && infoSize > 2) {
            info[0] = (byte) 0x8C; // PCM codec id
            info[2] = 0x02; // 16 bits, mono
        }
        if (frameNo != null && frameNo.length > 0) frameNo[0] = (int) c.audioDelivered;
        return len;
    }

    static int sendAudio(int avIndex, byte[] data, int size) {
        Channel c = channel(avIndex);
        int err = channelError(c);
        if (err != 0) return err;
        if (c.kind != KIND_SPEAKER) return AV_ER_INVALID_ARG;
        c.camera().recordSpeaker(data, 0, Math.min(size, data.length));
        return 0;
    }

    static void cleanVideo(int avIndex) {
        Channel c = channel(avIndex);
        if (c != null) c.nextFrameAt = 0;
    }

    static void cleanAudio(int avIndex) {
        Channel c = channel(avIndex);
        if (c != null) {
            c.audioStart = System.currentTimeMillis();
            c.audioDelivered = 0;
        }
    }

    static void cleanIoCtrl(int avIndex) {
        Channel c = channel(avIndex);
        if (c != null) c.responses.clear();
    }

    // ---------------------------------------------------------------- media

    private static final Map<Integer, byte[][]> H264 = new ConcurrentHashMap<>();

    /**
     * One group of pictures (GOP frames, the first an IDR frame with SPS and PPS) of a plain picture with
     * a moving light square, H.264 in Annex B form, one access unit per element.
     */
    public static byte[][] h264Frames(int width, int height) {
        return H264.computeIfAbsent(width * 10000 + height, k -> encode(width, height));
    }

    private static byte[][] encode(int width, int height) {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(GOP);
        byte[][] frames = new byte[GOP][];
        for (int i = 0; i < GOP; i++) {
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            // jcodec keeps samples as signed bytes (value - 128)
            java.util.Arrays.fill(picture.getPlaneData(0), (byte) -40);
            java.util.Arrays.fill(picture.getPlaneData(1), (byte) 20);
            java.util.Arrays.fill(picture.getPlaneData(2), (byte) -20);
            byte[] luma = picture.getPlaneData(0);
            int size = height / 4;
            int x0 = (width - size) * i / Math.max(GOP - 1, 1);
            int y0 = (height - size) / 2;
            for (int y = y0; y < y0 + size; y++) {
                for (int x = x0; x < x0 + size; x++) luma[y * width + x] = (byte) 100;
            }
            ByteBuffer out = ByteBuffer.allocate(width * height * 2);
            VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, out);
            ByteBuffer data = encoded.getData();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            frames[i] = bytes;
        }
        return frames;
    }

    /** Frame [n] of a 440 Hz tone, 16-bit little-endian mono PCM at 11025 Hz, 1024 bytes. */
    public static byte[] pcmFrame(long n) {
        byte[] out = new byte[AUDIO_FRAME_BYTES];
        long first = n * (AUDIO_FRAME_BYTES / 2);
        for (int i = 0; i < AUDIO_FRAME_BYTES / 2; i++) {
            double t = (first + i) / (double) SAMPLE_RATE;
            short sample = (short) (Math.sin(2 * Math.PI * 440 * t) * 3000);
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return out;
    }

    /** One 12-byte event: 'T' carries the temperature, 'I' the motion (bit 0) and sound (bit 1) flags. */
    public static byte[] eventFrame(char type, StandInCamera camera) {
        byte[] event = new byte[12];
        event[0] = (byte) type;
        if (type == 'T') {
            putLittleEndianInt(event, 4, Float.floatToIntBits(camera.temperature));
        } else if (type == 'I') {
            event[3] = (byte) ((camera.motion ? 1 : 0) | (camera.sound ? 2 : 0));
        }
        // bytes 8..11: data length, big endian, 0
        return event;
    }

    static int littleEndianInt(byte[] b, int off) {
        if (b == null || b.length < off + 4) return -1;
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static void putLittleEndianInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
