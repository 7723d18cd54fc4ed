/*
 * Lists the three top-level tabs, each pairing a string resource with an icon, and decides per
 * user whether a tab is shown.
 */
package com.dravaria.signtranslator

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector
import com.dravaria.signtranslator.auth.User

/** Top-level tabs of the app. */
enum class Screen(val labelRes: Int, val icon: ImageVector) {
    Translate(R.string.tab_translate, Icons.Filled.PlayArrow),
    Collect(R.string.tab_collect, Icons.AutoMirrored.Filled.List),
    Account(R.string.tab_account, Icons.Filled.Person),
    ;

    /**
     * Only Collect can be hidden: it shows when no user is signed in or the user has canCollect,
     * so a user with canCollect=false sees Translate and Account.
     */
    fun isVisibleTo(user: User?): Boolean = this != Collect || user == null || user.canCollect
}
