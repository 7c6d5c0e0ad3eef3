/*
 * Encrypts strings with AES in ECB mode under a fixed key built from a string constant,
 * Base64-encodes the result, and reverses the process. Both directions rebuild the key and cipher
 * on every call. Both return an empty string when the cipher fails, so a failure looks the same as
 * empty output.
 */
package com.belmerex.mbccommon.helpers

import android.util.Base64
import timber.log.Timber
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Crypto {

    private val tag = Crypto::class.java.simpleName

    // PKCS5 and PKCS7 padding are the same for AES's 16-byte blocks; the PKCS5 name is the one every
    // JVM provider knows, the PKCS7 one only Android's.
    fun encrypt(parameters: String): String {

        val AES_KEY_128 = "YOUR_16_BYTE_KEY".toByteArray()

        val keySpec = SecretKeySpec(AES_KEY_128, "AES")

        try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            // NO_WRAP already leaves out line breaks; the trim also drops any leading or trailing
            // characters at or below space.
            return Base64.encodeToString(cipher.doFinal(parameters.toByteArray()), Base64.NO_WRAP).trim { it <= ' ' }
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
            return ""
        }

    }

    fun decrypt(params: String): String {
        val AES_KEY_128 = "YOUR_16_BYTE_KEY".toByteArray()

        val keySpec = SecretKeySpec(AES_KEY_128, "AES")
        try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec)

            // Input must be Base64 without line breaks, as encrypt produces it.
            val result = cipher.doFinal(Base64.decode(params, Base64.NO_WRAP))

            if (result.isNotEmpty()) {
                return result.toString(Charsets.UTF_8)
            }
        } catch (exception: GeneralSecurityException) {
            Timber.e(exception, "decodeString")
        }

        return ""
    }
}
