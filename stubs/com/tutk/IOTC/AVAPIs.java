/*
 * Stand-in for the P2P camera SDK's audio/video API (com.tutk.IOTC.AVAPIs): pure Java, no native library.
 * Channels of the sessions opened by the stand-in IOTCAPIs; the camera behind them (I/O controls, CGI
 * tunnel, H.264 video, PCM audio, events, speaker) is StandInCamera. Only the members the app calls.
 */
package com.tutk.IOTC;

public class AVAPIs {

    public static int avGetAVApiVer() {
        return 0x01090000;
    }

    public static int avInitialize(int maxChannels) {
        return maxChannels;
    }

    /**
     * Channel 0 is the audio/video channel, any other the event channel. Returns the AV index, -20009 for a
     * wrong user or password, -20010/-20015 for a session that can't be used.
     */
    public static int avClientStart2(int sid, String user, String password, int timeoutSec, int[] serviceType,
                                     int channel, int[] resend) {
        if (serviceType != null && serviceType.length > 0) serviceType[0] = 0;
        if (resend != null && resend.length > 0) resend[0] = 0;
        return StandInCamera.clientStart(sid, user, password, channel);
    }

    public static void avClientStop(int avIndex) {
        StandInCamera.stop(avIndex);
    }

    public static int avSendIOCtrlExit(int avIndex) {
        return 0;
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int size) {
        return StandInCamera.sendIoCtrl(avIndex, ioType, data, size);
    }

    /** Length of the next response chunk, -20011 when none came within the time-out. */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int bufSize, int timeoutMs) {
        return StandInCamera.recvIoCtrl(avIndex, ioType, buf, bufSize, timeoutMs);
    }

    /** Length of the next video frame (or event frame on the event channel), -20012 when none is ready. */
    public static int avRecvFrameData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize,
                                      int[] frameNo) {
        return StandInCamera.recvFrame(avIndex, buf, bufSize, frameInfo, frameInfoSize, frameNo);
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize,
                                      int[] frameNo) {
        return StandInCamera.recvAudio(avIndex, buf, bufSize, frameInfo, frameInfoSize, frameNo);
    }

    /** Number of audio frames ready. */
    public static int avCheckAudioBuf(int avIndex) {
        return StandInCamera.checkAudio(avIndex);
    }

    public static int avClientCleanVideoBuf(int avIndex) {
        StandInCamera.cleanVideo(avIndex);
        return 0;
    }

    public static int avClientCleanLocalVideoBuf(int avIndex) {
        StandInCamera.cleanVideo(avIndex);
        return 0;
    }

    public static int avClientCleanAudioBuf(int avIndex) {
        StandInCamera.cleanAudio(avIndex);
        return 0;
    }

    public static int avClientCleanLocalBuf(int avIndex) {
        return 0;
    }

    public static int avClientCleanBuf(int avIndex) {
        StandInCamera.cleanIoCtrl(avIndex);
        return 0;
    }

    /** The camera side of the speaker channel announced by ioctl 0x350; -20011 when none was announced. */
    public static int avServStart(int sid, byte[] viewAccount, byte[] viewPassword, int timeoutSec, int serviceType,
                                  int channel) {
        return StandInCamera.servStart(sid, channel);
    }

    public static void avServStop(int avIndex) {
        StandInCamera.stop(avIndex);
    }

    /** Audio for the camera's speaker, recorded by the camera. */
    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        return StandInCamera.sendAudio(avIndex, data, size);
    }
}
