/*
 * Holds fixed composable lambdas (icons, labels, list items and dialog texts) as properties of one
 * object. Each is created once, so callers can pass the same instance into slots instead of
 * building a new lambda on every recomposition. None take arguments. Their receiver types
 * (LazyItemScope, BoxScope, RowScope, SubcomposeAsyncImageScope) decide which slot each one fits.
 * Only imageOrSpinner reads changing state.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope

import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.ui.templates.VectorIcon

internal object ComposableSingletonsUserScreenKt {
    /**
     * Draws nothing, for a slot that must be filled but should stay empty.
     */
    val emptySlot: @Composable () -> Unit = {}

    val exitIcon: @Composable () -> Unit = { VectorIcon(R.drawable.vector_exit_app) }

    val dividerItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

    /**
     * Uses the same drawable as mailIcon, but its BoxScope receiver lets it fill a slot that takes
     * BoxScope content.
     */
    val badgedMailIcon: @Composable BoxScope.() -> Unit = { VectorIcon(R.drawable.vector_mail) }

    val settingsIcon: @Composable () -> Unit = { VectorIcon(R.drawable.vector_settings) }

    val mailIcon: @Composable () -> Unit = { VectorIcon(R.drawable.vector_mail) }

    val mailTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.text_mail)) }

    val deleteIcon: @Composable () -> Unit = { VectorIcon(R.drawable.vector_trash) }

    val markReadIcon: @Composable () -> Unit = { VectorIcon(R.drawable.vector_check) }

    // Shows the loaded image, or a spinner until loading succeeds
    val imageOrSpinner: @Composable SubcomposeAsyncImageScope.() -> Unit = {
        val state by painter.state.collectAsStateWithLifecycle()
        if (state is AsyncImagePainter.State.Success) {
            // collectAsStateWithLifecycle makes each painter state change recompose this lambda,
            // and it pauses collection while the lifecycle is below STARTED.
            SubcomposeAsyncImageContent()
        } else {
            // The Empty, Loading and Error states all take this branch.
            CircularProgressIndicator()
        }
    }

    /**
     * Uses the same trash drawable as deleteIcon but is a separate value, so either one can change
     * alone.
     */
    val deleteAllIcon: @Composable () -> Unit = { VectorIcon(R.drawable.vector_trash) }

    /**
     * A full-width row centers a single spinner with 16dp padding, for use as a lazy-list item.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            CircularProgressIndicator(Modifier.padding(16.dp))
        }
    }

    val messagePlaceholder: @Composable () -> Unit = { Text(text = stringResource(R.string.text_enter_message)) }

    val sendIcon: @Composable () -> Unit = { VectorIcon(R.drawable.vector_send) }

    /**
     * The sign-out, delete and delete-all buttons use the same confirm and cancel strings, but
     * each button has its own value.
     */
    val signOutConfirm: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_confirm)) }

    val signOutCancel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_cancel)) }

    val deleteConfirm: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_confirm)) }

    val deleteCancel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_cancel)) }

    val deleteAllTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.text_pay_attention)) }

    /**
     * The bodyLarge style is read from the MaterialTheme in effect when this composes.
     */
    val deleteAllText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_sure_to_delete_all_notifications),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    val deleteAllConfirm: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_confirm)) }

    val deleteAllCancel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_cancel)) }
}
