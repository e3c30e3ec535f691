/*
 * Keeps, for each user and origin pair, a catalog JSON and an optional pending receipt or
 * activation request in an encrypted file under filesDir. save wraps the state in an envelope
 * carrying version, user and origin. It encrypts the envelope with AES-GCM under a single Android
 * Keystore key, using the binding string as AAD, and writes the result atomically; load reverses
 * these steps. The file name is the SHA-256 of that binding, so each user and origin pair gets its
 * own file. load and save are synchronized on the instance.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class ThreeEndSu3DirectoryStore(context: Context) {
    data class Pending(val kind: String, val request: JSONObject)
    data class State(val catalog: JSONObject, val pending: Pending?)

    private val app = context.applicationContext

    /**
     * Each digest byte is masked to 0..255 and printed as two hex digits, giving a 64-character
     * name.
     */
    private fun file(session: ThreeEndSession): AtomicFile {
        val digest =
            MessageDigest.getInstance("SHA-256").digest(binding(session)).joinToString("") {
                "%02x".format(it.toInt() and 0xff)
            }
        return AtomicFile(
            File(app.filesDir, "three-end-su3-directory-v1-$digest.enc")
        )
    }

    @Synchronized
    fun load(session: ThreeEndSession): State? {
        val file = file(session)
        // Returns null only when neither the file nor its ".bak" backup exists. Any read, decrypt
        // or parse failure after this point throws instead.
        if (!file.baseFile.exists() &&
            !File("${file.baseFile.path}.bak").exists()
        ) {
            return null
        }
        val value = JSONObject(
            decrypt(file.readFully(), binding(session))
        )
        // After decryption, the plain envelope fields must also match this session and the store
        // version; a mismatch throws rather than returning another user's data.
        if (
            value.optString("version") != "directory-store-v1" ||
            value.optString("userId") != session.userId ||
            value.optString("origin") !=
                ThreeEndAuthorityOrigin.canonical(session.baseUrl)
        ) {
            error("directory_store_binding_invalid")
        }
        val catalog = value.optJSONObject("catalog")
            ?: error("directory_store_invalid")
        val pendingValue = value.optJSONObject("pending")
        // A missing or JSON-null "pending" gives no Pending. Otherwise kind must be "receipt" or
        // "activation", and "request" must be an object.
        val pending = pendingValue?.let {
            val kind = it.getString("kind")
            if (kind !in setOf("receipt", "activation")) {
                error("directory_pending_invalid")
            }
            Pending(kind, it.getJSONObject("request"))
        }
        return State(catalog, pending)
    }

    @Synchronized
    fun save(session: ThreeEndSession, state: State) {
        val file = file(session)
        // Saving is refused when the user or the canonical origin is blank, since both feed the
        // binding and the file name.
        if (
            session.userId.isBlank() ||
            ThreeEndAuthorityOrigin.canonical(session.baseUrl).isBlank()
        ) {
            error("directory_store_binding_invalid")
        }
        val value = JSONObject()
            .put("version", "directory-store-v1")
            .put("userId", session.userId)
            .put(
                "origin",
                ThreeEndAuthorityOrigin.canonical(session.baseUrl),
            )
            .put("catalog", state.catalog)
            .put(
                "pending",
                state.pending?.let {
                    // An absent pending is written as JSONObject.NULL, so the key is always
                    // present. optJSONObject in load reads it back as null.
                    JSONObject()
                        .put("kind", it.kind)
                        .put("request", it.request)
                } ?: JSONObject.NULL,
            )
        val bytes = encrypt(value.toString(), binding(session))
        var output: java.io.FileOutputStream? = null
        try {
            // finishWrite commits the new contents. On any exception, failWrite abandons the
            // partial write and the exception is rethrown to the caller.
            output = file.startWrite()
            output.write(bytes)
            file.finishWrite(output)
        } catch (failure: Exception) {
            if (output != null) file.failWrite(output)
            throw failure
        }
    }

    // Ties the stored data to origin and user; used as AAD and for the file name.
    private fun binding(session: ThreeEndSession): ByteArray =
        (
            "directory-store-v1|" +
                ThreeEndAuthorityOrigin.canonical(session.baseUrl) +
                "|" +
                session.userId
        ).toByteArray(Charsets.UTF_8)

    /**
     * Init without parameters lets the cipher pick a fresh IV, which is saved next to the
     * ciphertext. Both are stored in Base64 inside a small JSON wrapper with "v" = 1.
     */
    private fun encrypt(plain: String, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad)
        val body =
            cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("v", 1)
            .put(
                "iv",
                Base64.encodeToString(
                    cipher.iv,
                    Base64.NO_WRAP
                )
            )
            .put(
                "body",
                Base64.encodeToString(
                    body,
                    Base64.NO_WRAP
                )
            )
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    private fun decrypt(bytes: ByteArray, aad: ByteArray): String {
        val value =
            JSONObject(
                String(
                    bytes,
                    Charsets.UTF_8
                )
            )
        if (value.optInt("v") != 1) {
            error("directory_store_version_invalid")
        }
        val iv = Base64.decode(
            value.getString("iv"),
            Base64.NO_WRAP
        )
        val body = Base64.decode(
            value.getString("body"),
            Base64.NO_WRAP
        )
        // A 12-byte IV and a body of at least 16 bytes (the 128-bit GCM tag) are required, and
        // stored data over 2,000,000 bytes is rejected.
        if (
            iv.size != 12 ||
            body.size < 16 ||
            bytes.size > 2_000_000
        ) {
            error("directory_store_invalid")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, iv)
        )
        // The AAD must match the binding used at encryption; data written for another user or
        // origin fails tag verification, and doFinal throws.
        cipher.updateAAD(aad)
        return String(
            cipher.doFinal(body),
            Charsets.UTF_8
        )
    }

    /**
     * Reuses the key under KEY_ALIAS if it exists. Otherwise it generates a 256-bit AES key
     * restricted to GCM with no padding, used for both encryption and decryption.
     */
    private fun key(): SecretKey {
        val store = java.security.KeyStore.getInstance(
            "AndroidKeyStore"
        )
        store.load(null)
        (store.getKey(KEY_ALIAS, null) as? SecretKey)
            ?.let { return it }
        val generator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_NONE,
                )
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEY_ALIAS =
            "three_end_su3_directory_v1"
    }
}
