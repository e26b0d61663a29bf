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

/**
 * Every slot lambda is a val of this object, so each read returns the same instance and a caller
 * never gets a new lambda between recompositions.
 */
internal object ComposableSingletonsUserScreenKt {
    /**
     * Renders nothing; it fills a slot that requires a value.
     */
    val lambda1310675111: @Composable () -> Unit = {}

    val lambda_760155038: @Composable () -> Unit = { VectorIcon(R.drawable.vector_exit_app) }

    val lambda1942058699: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

    /**
     * This is the same icon as the one below but with a BoxScope receiver, so the two are not
     * interchangeable.
     */
    val lambda_22185206: @Composable BoxScope.() -> Unit = { VectorIcon(R.drawable.vector_mail) }

    val lambda1478652219: @Composable () -> Unit = { VectorIcon(R.drawable.vector_settings) }

    val lambda_1586758643: @Composable () -> Unit = { VectorIcon(R.drawable.vector_mail) }

    val lambda41115076: @Composable () -> Unit = { Text(text = stringResource(R.string.text_mail)) }

    val lambda_1166201386: @Composable () -> Unit = { VectorIcon(R.drawable.vector_trash) }

    val lambda_1523612993: @Composable () -> Unit = { VectorIcon(R.drawable.vector_check) }

    // Shows the loaded image, or a spinner until loading succeeds
    val lambda_895864117: @Composable SubcomposeAsyncImageScope.() -> Unit = {
        val state by painter.state.collectAsStateWithLifecycle()
        if (state is AsyncImagePainter.State.Success) {
            SubcomposeAsyncImageContent()
        } else {
            CircularProgressIndicator()
        }
    }

    val lambda1767234235: @Composable () -> Unit = { VectorIcon(R.drawable.vector_trash) }

    val lambda_2133384067: @Composable LazyItemScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            CircularProgressIndicator(Modifier.padding(16.dp))
        }
    }

    val lambda722777349: @Composable () -> Unit = { Text(text = stringResource(R.string.text_enter_message)) }

    val lambda522480106: @Composable () -> Unit = { VectorIcon(R.drawable.vector_send) }

    /**
     * The confirm and cancel texts repeat below as separate vals, so editing one pair leaves the
     * other dialogs unchanged.
     */
    val lambda258915372: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_confirm)) }

    val lambda622381870: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_cancel)) }

    val lambda1653115546: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_confirm)) }

    val lambda_1780018148: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_cancel)) }

    val lambda_1450297247: @Composable () -> Unit = { Text(text = stringResource(R.string.text_pay_attention)) }

    val lambda_1019380446: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_sure_to_delete_all_notifications),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    val lambda269708721: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_confirm)) }

    val lambda_822926481: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.text_cancel)) }
}
