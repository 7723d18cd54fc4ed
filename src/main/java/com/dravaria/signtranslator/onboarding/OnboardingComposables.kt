/*
 * Holds three composable lambdas as single shared values: the skip button's label text, the
 * pager's per-page content, which picks an entry from pages by its index, and a preview of
 * OnboardingScreen with an empty finish callback.
 */
package com.dravaria.signtranslator.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dravaria.signtranslator.R

/**
 * Each lambda is built once and reused wherever it is referenced.
 */
internal object OnboardingComposables {
  /** Label of the skip button. */
  internal val skipLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.onboarding_skip))
  }

  /** Content of one pager page. */
  internal val pageContent: @Composable PagerScope.(Int) -> Unit = { index ->
      PageContent(page = pages[index])
  }

  /** Preview of the walkthrough with a no-op finish callback. */
  internal val preview: @Composable () -> Unit = {
      OnboardingScreen(onFinish = {})
  }
}
