/*
 * Adds one lazy-list row per Dialog, each drawn as a MessageBubble.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import org.cyvolor.shikiapp.models.ui.list.Dialog

/**
 * No key is given, so rows are keyed by position; animateItem animates their placement and
 * appearance as the list changes.
 */
fun LazyListScope.dialogItems(items: List<Dialog>) =
    items(items) { message ->
        MessageBubble(
            m = message,
            modifier = Modifier.animateItem()
        )
    }
