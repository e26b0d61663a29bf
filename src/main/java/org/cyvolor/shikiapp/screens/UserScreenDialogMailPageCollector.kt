/*
 * Filters pager page values before scroll handling.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import org.cyvolor.shikiapp.models.viewModels.UserViewModel

fun dialogMailPageCollector(
    pagerState: PagerState,
    scope: CoroutineScope,
    mailManager: UserViewModel.MailManager,
    page: Int
) {
    // Page 3 while settledPage is 2 reaches dialogMailOnScroll; page 2 with settledPage 2 does
    // nothing.
    if (page != pagerState.settledPage) {
        dialogMailOnScroll(scope, pagerState, mailManager, page)
    }
}
