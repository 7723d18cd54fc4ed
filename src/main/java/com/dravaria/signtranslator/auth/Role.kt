/*
 * Maps backend role strings to enum entries; fromWire matches case-sensitively, so "Contributor"
 * parses as User.
 */
package com.dravaria.signtranslator.auth

/**
 * User role.
 *
 * [wire] is the string used for the role on the backend side.
 */
enum class Role(val wire: String) {
    User("user"),
    Contributor("contributor");

    companion object {
        /** Lenient parse: unknown or missing values fall back to [User]. */
        fun fromWire(value: String?): Role = entries.firstOrNull { it.wire == value } ?: User
    }
}
