@file:JvmName("ThreeEndLocationTrueSolarPackageKt")

package com.zalvato.threeendapp.core

import org.json.JSONObject

/**
 * JSON-quotes the value and removes the solidus escaping that
 * [JSONObject.quote] adds, so "/" stays unescaped in the canonical form.
 */
internal fun canonicalQuote(value: String): String = JSONObject.quote(value).replace("\\/", "/")
