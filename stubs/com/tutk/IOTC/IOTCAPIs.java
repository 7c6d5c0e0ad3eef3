/*
 * Stand-in for the P2P camera SDK's session API (com.tutk.IOTC.IOTCAPIs): pure Java, no native library.
 * Sessions reach the cameras registered in StandInCamera by UID; only the members the app calls.
 */
package com.tutk.IOTC;

public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_ALREADY_INITIALIZED = -3;

    public static void IOTC_Get_Version(int[] version) {
        if (version != null && version.length > 0) version[0] = 0x01090000;
    }

    public static int IOTC_Setup_DetectNetwork_Timeout(int timeoutMs) {
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Setup_LANConnection_Timeout(int timeoutMs) {
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Setup_P2PConnection_Timeout(int timeoutMs) {
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Initialize2(int udpPort) {
        if (StandInCamera.initialized) return IOTC_ER_ALREADY_INITIALIZED;
        StandInCamera.initialized = true;
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_DeInitialize() {
        StandInCamera.initialized = false;
        StandInCamera.closeAll();
        return IOTC_ER_NoERROR;
    }

    /** A new session id (>= 0), to pass to IOTC_Connect_ByUID_Parallel. */
    public static int IOTC_Get_SessionID() {
        return StandInCamera.newSessionId();
    }

    /** Returns the session id, or an error: -19 unknown UID, -24 not listening, -48 too many sessions, -90 offline. */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return StandInCamera.connect(uid, sid);
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        StandInCamera.stopConnect(sid);
        return IOTC_ER_NoERROR;
    }

    /** 0 and the session's mode and remote IP, -14 for an unknown session, -22 when the camera closed it. */
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        return StandInCamera.check(sid, info);
    }

    public static void IOTC_Session_Close(int sid) {
        StandInCamera.closeSession(sid);
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        return StandInCamera.freeChannel(sid);
    }
}
