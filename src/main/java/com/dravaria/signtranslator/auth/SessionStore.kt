/*
 * Keeps one signed-in session as six separate string preferences and rebuilds it on each read.
 * Every write runs inside a DataStore edit block, which reads and writes as one transaction, so
 * the guards in the token and user updates check the stored user id within the same write. Callers
 * observe the session as a flow, or take a single snapshot with current.
 */
package com.dravaria.signtranslator.auth

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dravaria.signtranslator.safeData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists the active session (tokens and user) in DataStore.
 */
class SessionStore(private val prefs: DataStore<Preferences>) {

    /** Emits null when no complete session is stored. */
    val session: Flow<Session?> = prefs.safeData.map { it.toSession() }

    /**
     * Suspends until the flow emits once and returns that snapshot, without keeping the collection
     * open.
     */
    suspend fun current(): Session? = session.first()

    suspend fun save(session: Session) {
        prefs.edit {
            it[ACCESS] = session.access
            it[REFRESH] = session.refresh
            it.putUser(session.user)
        }
    }

    /**
     * A no-op if no user is stored, so a refresh that lands after sign-out
     * does not put the tokens back.
     */
    suspend fun updateTokens(access: String, refresh: String) {
        prefs.edit {
            if (it[USER_ID] == null) return@edit
            it[ACCESS] = access
            it[REFRESH] = refresh
        }
    }

    /** Only applies while the stored user still has this [User.id]. */
    suspend fun updateUser(user: User) {
        prefs.edit {
            // A stored id of null never equals a real id, so this also skips the write when nobody
            // is signed in.
            if (it[USER_ID] != user.id) return@edit
            it.putUser(user)
        }
    }

    suspend fun clear() {
        prefs.edit { p -> SESSION_KEYS.forEach { p.remove(it) } }
    }

    internal fun Preferences.toSession(): Session? {
        // A missing token or user id yields null, so a partly cleared store reads as signed out,
        // while a missing name or email becomes an empty string.
        val access = this[ACCESS] ?: return null
        val refresh = this[REFRESH] ?: return null
        val id = this[USER_ID] ?: return null
        return Session(
            access = access,
            refresh = refresh,
            user = User(
                id = id,
                displayName = this[NAME].orEmpty(),
                email = this[EMAIL].orEmpty(),
                role = Role.fromWire(this[ROLE]),
            )
        )
    }

    internal fun MutablePreferences.putUser(user: User) {
        this[USER_ID] = user.id
        this[NAME] = user.displayName
        this[EMAIL] = user.email
        // The role is stored in its wire form and read back through Role.fromWire.
        this[ROLE] = user.role.wire
    }

    private companion object {
        val ACCESS = stringPreferencesKey("session_access")
        val REFRESH = stringPreferencesKey("session_refresh")
        val USER_ID = stringPreferencesKey("session_user_id")
        val NAME = stringPreferencesKey("session_user_name")
        val EMAIL = stringPreferencesKey("session_user_email")
        val ROLE = stringPreferencesKey("session_user_role")

        /**
         * clear removes exactly these keys, so any new session key must be added here as well.
         */
        val SESSION_KEYS = listOf(ACCESS, REFRESH, USER_ID, NAME, EMAIL, ROLE)
    }
}
