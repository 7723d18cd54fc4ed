package com.dravaria.signtranslator.data

/**
 * A sign in the set, identified by its Arabic text. The same sign can be recorded many
 * times (each recording is a set of [LandmarkSample] frames pointing here).
 */
data class SignLabel(
    val id: Long = 0,
    val arabicText: String,
    val createdAt: Long,
    // Id of the linked server label; null while the label exists only locally.
    val remoteId: Long? = null,
    val active: Boolean = true,
)
