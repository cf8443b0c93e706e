package com.aliyun.security.sase.comm.util

import android.util.Base64
import java.security.PrivateKey
import java.security.Signature
import javax.crypto.Cipher

object RsaCrypto {
    /**
     * Base64 of the SHA256withRSA signature over the UTF-8 text.
     */
    fun signSha256WithRsa(text: String, privateKey: PrivateKey): String {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(privateKey)
        signature.update(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * Decrypts a Base64 secret encrypted with the device public key (RSA, PKCS#1 padding).
     */
    fun rsaDecrypt(base64Secret: String, privateKey: PrivateKey): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return String(cipher.doFinal(Base64.decode(base64Secret, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
