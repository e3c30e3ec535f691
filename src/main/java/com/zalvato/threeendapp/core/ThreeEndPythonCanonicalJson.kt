package com.zalvato.threeendapp.core

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * The bytes a client data package is hashed and signed over: the UTF-8 JSON text of
 * `{"binding": <binding>, "package": <package without the dropped keys>}` with sorted keys and no
 * spaces, as Python's `json.dumps(sort_keys=True, separators=(",", ":"), ensure_ascii=False)`
 * writes it ([ThreeEndCanonicalJson] writes the text). Only values both sides write the same way
 * are taken: control characters and surrogates in strings, fractional numbers and other types are
 * refused with the signature's canonical errors.
 */
internal object ThreeEndPythonCanonicalJson {
    fun envelope(rawPackage: JSONObject, rawBinding: JSONObject, drop: Set<String>): ByteArray {
        val projected = JSONObject()
        rawPackage.keys().asSequence().filter { it !in drop }.forEach { projected.put(it, rawPackage.get(it)) }
        val envelope = JSONObject().put("binding", rawBinding).put("package", projected)
        requireCanonical(envelope)
        return ThreeEndCanonicalJson.canonicalObject(envelope, null, ThreeEndClientDataPackageSignature.ERR_TYPE)
            .toByteArray(Charsets.UTF_8)
    }

    private fun requireCanonical(value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                requireCanonicalText(key)
                requireCanonical(value.get(key))
            }
            is JSONArray -> for (index in 0 until value.length()) requireCanonical(value.get(index))
            is String -> requireCanonicalText(value)
            is Double, is Float, is BigDecimal -> throw IllegalArgumentException(ThreeEndClientDataPackageSignature.ERR_FLOAT)
        }
    }

    private fun requireCanonicalText(value: String) {
        if (value.any { it < ' ' || it.isSurrogate() }) {
            throw IllegalArgumentException(ThreeEndClientDataPackageSignature.ERR_CHAR)
        }
    }
}
