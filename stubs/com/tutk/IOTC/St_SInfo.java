/*
 * Stand-in for the P2P camera SDK's session information (com.tutk.IOTC.St_SInfo), filled by the stand-in
 * IOTCAPIs.IOTC_Session_Check: Mode (0 P2P, 1 relay, 2 LAN) and RemoteIP (zero-padded ASCII).
 */
package com.tutk.IOTC;

public class St_SInfo {
    public byte Mode;
    public byte[] RemoteIP = new byte[47];
}
