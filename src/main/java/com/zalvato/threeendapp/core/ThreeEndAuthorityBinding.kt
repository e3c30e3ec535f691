/*
 * Pairs a user id with the server origin it belongs to.
 */
package com.zalvato.threeendapp.core

data class ThreeEndAuthorityBinding(
    val userId: String,
    val origin: String,
)
