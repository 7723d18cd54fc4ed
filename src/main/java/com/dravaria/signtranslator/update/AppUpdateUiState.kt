/*
 * Holds the update dialog's state as an immutable value that the view model replaces through copy,
 * with visibility derived from the update and the dismissal flag.
 */
package com.dravaria.signtranslator.update

import com.dravaria.signtranslator.sync.AppUpdate

/**
 * Every field has a default, so a fresh instance has no update and is not visible.
 */
data class AppUpdateUiState(
    val update: AppUpdate? = null,
    val dismissed: Boolean = false,
    /** Download progress, or null when no download is running. */
    val progress: Int? = null,
    /** The last download or install attempt failed. */
    val failed: Boolean = false,
    /** Install rights are missing; waiting for the user to grant them. */
    val needsPermission: Boolean = false,
) {
    /** Show the dialog. A mandatory update stays visible even when dismissed. */
    val visible: Boolean get() = update != null && (!dismissed || update.mandatory)
}
