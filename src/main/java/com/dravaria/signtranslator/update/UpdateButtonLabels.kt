/*
 * Two composable lambdas that render localized button labels, each resolving its string resource
 * at composition inside a button's row.
 */
package com.dravaria.signtranslator.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravaria.signtranslator.R

// Button contents of the update dialog
internal val updateLaterLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_later)) }

/**
 * The install label resolves its string each time it composes, so it follows the current locale.
 */
internal val updateInstallLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_install)) }
