/*
 * The first-run walkthrough: a pager over the pages, a skip button, and a next button that turns
 * into start on the last page. Skip and start both call onFinish.
 */
package com.dravaria.signtranslator.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dravaria.signtranslator.R
import kotlinx.coroutines.launch

/**
 * The list order is the pager order, and its size gives the page count and the last index used
 * below.
 */
internal val pages = listOf(
    OnboardingPage(Icons.Filled.PlayArrow, R.string.onboarding_translate_title, R.string.onboarding_translate_body),
    OnboardingPage(Icons.AutoMirrored.Filled.List, R.string.onboarding_collect_title, R.string.onboarding_collect_body),
    OnboardingPage(Icons.Filled.Person, R.string.onboarding_account_title, R.string.onboarding_account_body),
)

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // With the three entries in pages, the pager has pages 0 to 2.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    // Worked out again whenever currentPage changes. With three pages, last is true only on page
    // 2.
    val last = pagerState.currentPage == pages.lastIndex

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Skip ends the walkthrough from any page with the same callback that start uses.
                TextButton(onClick = onFinish, content = OnboardingComposables.skipLabel)
            }
            // weight(1f) gives the pager all the height left between the skip row and the bottom
            // button.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f),
                pageContent = OnboardingComposables.pageContent,
            )
            // On any page but the last, the button animates to currentPage + 1, for example from 0
            // to 1. The scroll runs in the composition's scope and is cancelled if the screen
            // leaves.
            Button(
                onClick = {
                    if (last) onFinish()
                    else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (last) R.string.onboarding_start else R.string.onboarding_next))
            }
        }
    }
}

/**
 * Lays out one page's icon, title and body, centered. It is internal so that
 * OnboardingComposables.pageContent can call it.
 */
@Composable
internal fun PageContent(page: OnboardingPage) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon is decorative, with a null content description, and is tinted with the theme's
        // primary color.
        Icon(page.icon, contentDescription = null, modifier = Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
        Text(
            stringResource(page.title),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(top = 24.dp),
        )
        Text(
            stringResource(page.body),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
