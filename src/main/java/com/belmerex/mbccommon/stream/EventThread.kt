package com.belmerex.mbccommon.stream

import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.p2p.P2PEventParser

/**
 * Event thread after connect cam, listens to the events sent by the cam
 */
class EventThread(dp2PClient: DP2PClient) : StreamThread("Event Thread", dp2PClient) {
    private val eventParser = P2PEventParser()

    override fun run() {
        /* read buffer */
        var readBuffer = ByteArray(bufSize)
        var inputBuffer = ByteArray(P2PEventParser.BUFFER_SIZE)
        var frameInfo = IntArray(1)

        client.sendFrameRateCommand()

        while (!stopping) {
            status = statusOk

            // Zeroed before each read so bytes from an earlier frame are not parsed again.
            inputBuffer.fill(0)

            status = client.recvLocalVideoFrame(
                inputBuffer, P2PEventParser.BUFFER_SIZE,
                readBuffer, bufSize, frameInfo
            )

            // Here -20015 gives statusNotReady while -20016 and -20010 give statusRetry.
            // AudioThread maps all three to statusNotReady.
            if (status == -20015) {
                // Session closed by remote
                timber.log.Timber.w("run AV_ER_SESSION_CLOSE_BY_REMOTE")
                code = statusNotReady
                break
            } else if (status == -20016) {
                // Remote didn't reply for long time
                timber.log.Timber.w("run AV_ER_REMOTE_TIMEOUT_DISCONNECT")
                code = statusRetry
                break
            } else if (status == -20010) {
                // Session cant be used anymore
                timber.log.Timber.w("run Session cant be used anymore")
                code = statusRetry
                break
            } else if (status == -20014) {
                // nothing to parse, read again
            } else if (status == -20012) {
                // wait before reading again
                try {
                    // -20012 and -20014 keep the loop going. Only -20012 waits, for 20 ms.
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            } else {
                /* Successfully get video frame data */
                eventParser.parseEvents(inputBuffer, status, client.dp2pEvent)


                // Every other status is passed to parseEvents as the byte length. Then pause 100
                // ms and clear the client buffer before the next read.
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                client.cleanBuffer()
            }


        }
        // Sent whenever the loop exits, whatever the reason.
        client.sendRequestPlayback()
    }

    companion object {
        private val BUF_SIZE = 16

        val bufSize: Int
            get() = BUF_SIZE
    }

}
