package com.dravaria.signtranslator.onboarding

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** One screen in the first-run walkthrough. */
internal data class OnboardingPage(
    val icon: ImageVector,
    @param:StringRes val title: Int,
    @param:StringRes val body: Int,
)
