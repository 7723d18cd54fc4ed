package com.dravaria.signtranslator.auth

/**
 * An authenticated session: the access/refresh tokens plus a snapshot of the signed-in user.
 */
data class Session(
    val access: String,
    val refresh: String,
    val user: User,
)
