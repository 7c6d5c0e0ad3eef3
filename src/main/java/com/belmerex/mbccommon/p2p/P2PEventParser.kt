/*
 * Walks a buffer of fixed-header camera events and turns temperature readings and motion and sound
 * flags into PlayerState emissions. It keeps the last temperature and flag values between calls,
 * so a subject receives a value only when it differs from the one before. Using one parser per
 * event stream keeps that history consistent.
 */
package com.belmerex.mbccommon.p2p

import com.belmerex.mbccommon.event.PlayerState
import java.nio.ByteBuffer

class P2PEventParser {
    /**
     * These start at false and 0f, so a first reading equal to these values is never emitted.
     */
    private var motionDetected: Boolean = false
    private var soundDetected: Boolean = false
    private var temperature: Float = 0f

    fun parseEvents(eventBuffer: ByteArray, length: Int, dP2PEvent: PlayerState) {
        var events = ByteBuffer.wrap(eventBuffer)
        var offset = 0
        var length = length
        // Each event has a 12-byte header: type at 0, flags at 3, value at 4..7, data length at 8..11
        while (length >= EVENT_SIZE && offset >= 0 && offset + EVENT_SIZE <= eventBuffer.size) {
            var type = events.get(offset + 0)
            var datalen = this.decodeInt32(
                    events.get(offset + 8),
                    events.get(offset + 9),
                    events.get(offset + 10),
                    events.get(offset + 11))

            // For example, length 20 with datalen 10 gives 10 > 8, so the rest of the buffer is
            // dropped.
            if (datalen < 0 || datalen > length - EVENT_SIZE) {
                break
            }

            // Only events with no payload are decoded, and 'V' events are passed over even when
            // their data length is 0.
            if (datalen == 0 && type != 'V'.toByte()) {
                if (type == 'T'.toByte()) {
                    // The float is read little-endian, unlike decodeInt32. Bytes 00 00 C8 41 give
                    // bits 0x41C80000, which is 25.0f.
                    var bits = (events.get(offset + 4).toInt() and 0xff) or
                                ((events.get(offset + 5).toInt() and 0xff) shl 8) or
                                ((events.get(offset + 6).toInt() and 0xff) shl 16) or
                                ((events.get(offset + 7).toInt() and 0xff) shl 24)
                    var value = java.lang.Float.intBitsToFloat(bits)
                    if (temperature != value) {
                        temperature = value
                        dP2PEvent.temperature.onNext(temperature)
                    }

                } else if (type == 'I'.toByte()) {
                    var flags = events.get(offset + 3)


                    // Bit 0 of the flags byte is motion and bit 1 is sound, so flags 0x02 means
                    // sound without motion.
                    val motion: Boolean = extractBit(flags, 0) == 1
                    if (motionDetected != motion) {
                        motionDetected = motion
                        dP2PEvent.motionDetected.onNext(motionDetected)
                    }

                    val sound: Boolean = extractBit(flags, 1) == 1
                    if (soundDetected != sound) {
                        soundDetected = sound
                        dP2PEvent.soundDetected.onNext(soundDetected)
                    }
                }
            }

            // Example: length 40, datalen 4: 40-12-4 = 24 >= 12, so offset moves 16 and length
            // becomes 24. With exactly one more event left (12 bytes), offset still moves to it.
            offset += if (length - EVENT_SIZE - datalen >= EVENT_SIZE) (EVENT_SIZE + datalen) else 0
            length -= EVENT_SIZE + datalen
        }

    }

    /**
     * Reads big-endian. The masks undo sign extension, so bytes 00 00 01 FF give 256 + 255 = 511
     * rather than 256 - 1.
     */
    private fun decodeInt32(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
        return ((b1.toInt() shl 0x18) and 0xff000000.toInt()) +
                ((b2.toInt() shl 0x10) and 0xff0000) +
                ((b3.toInt() shl 8) and 0xff00) +
                (b4.toInt() and 0xff)
    }

    private fun extractBit(b1: Byte, i1: Int): Int {
        return b1.toInt().shr(i1) and 0x1
    }


    companion object {
        const val BUFFER_SIZE = 1024
        private const val EVENT_SIZE = 12
    }

}
