/*
 * Turns the pager's snapshot page value into a flow and passes each change to
 * dialogMailPageCollector with the pager, scope and mail manager.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import org.cyvolor.shikiapp.models.viewModels.UserViewModel

suspend fun dialogMailCollect(
    pagerState: PagerState,
    scope: CoroutineScope,
    mailManager: UserViewModel.MailManager
) {
    // snapshotFlow drops repeated equal values, and collectLatest cancels unfinished handling when
    // a newer page arrives.
    snapshotFlow { dialogMailPageSnapshot(pagerState) }
        .collectLatest { page ->
            dialogMailPageCollector(pagerState, scope, mailManager, page)
        }
}
