package unnamed

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** AES with the shared key, as the backend expects for the token body and sends the node configs. */
object CryptoUtils {
    @JvmStatic
    fun decrypt(data: ByteArray, key: ByteArray): ByteArray = cipher(Cipher.DECRYPT_MODE, key).doFinal(data)

    /**
     * A new Cipher is made on each call, so no instance is shared between threads.
     */
    fun cipher(mode: Int, key: ByteArray): Cipher =
        Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES")) }

    /** Base64 of the AES ciphertext of [plain]. */
    fun encrypt(plain: String, key: String): String {
        // The key string must encode to 16, 24 or 32 bytes for AES; any other length makes init
        // throw.
        val data = cipher(Cipher.ENCRYPT_MODE, key.toByteArray()).doFinal(plain.toByteArray())
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }
}
