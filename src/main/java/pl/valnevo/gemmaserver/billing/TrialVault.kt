package pl.valnevo.gemmaserver.billing

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM encrypt/decrypt for the stored trial record. The key is derived statically (low bar). */
object TrialVault {
    private const val TAG_BITS = 128
    private const val IV_LEN = 12

    // Placeholder key shares; XORed together they form the 32-byte AES key.
    private val keyShareA = ByteArray(32)
    private val keyShareB = ByteArray(32)

    private val key: SecretKeySpec by lazy {
        val raw = ByteArray(32) { i -> (keyShareA[i].toInt() xor keyShareB[i].toInt()).toByte() }
        SecretKeySpec(raw, "AES")
    }

    private val rng = SecureRandom()

    fun encode(plain: String): String {
        val iv = ByteArray(IV_LEN).also(rng::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val body = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(iv + body)
    }

    fun decode(blob: String): String? {
        return try {
            val raw = Base64.getDecoder().decode(blob)
            if (raw.size <= IV_LEN) return null
            val iv = raw.copyOfRange(0, IV_LEN)
            val body = raw.copyOfRange(IV_LEN, raw.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(body), Charsets.UTF_8)
        } catch (_: Throwable) {
            null // any tamper / bad blob -> treat as "no record"
        }
    }
}
