/*
 * Shared Compose building blocks: two anime card layouts, full-screen error and loading states, a
 * back arrow, a section title and an icon drawn from a drawable. The cards only display the texts
 * they are given and report taps through onClick.
 */
package org.cyvolor.shikiapp.ui.templates

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

@Composable
fun CalendarOngoingCard(title: String, score: String?, posterUrl: String, onClick: () -> Unit) {
    // A fixed 120 dp width keeps cards aligned in a horizontal row, and the poster is cropped to
    // 170 dp high.
    Card(onClick, Modifier.width(120.dp)) {
        AsyncImage(posterUrl, null, Modifier.fillMaxWidth().height(170.dp), contentScale = ContentScale.Crop)
        // At most two lines, cut with an ellipsis.
        Text(title, Modifier.padding(4.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        score?.let { Text("★ $it", Modifier.padding(4.dp)) }
    }
}

@Composable
fun CatalogCardItem(
    title: String, kind: String?, season: String?, score: String?, status: String?, poster: String, onClick: () -> Unit
) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), Arrangement.spacedBy(8.dp)) {
        AsyncImage(poster, null, Modifier.size(80.dp, 115.dp), contentScale = ContentScale.Crop)
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Only the present fields are joined, as in "tv · зима 2025 · ongoing"; with all three
            // null the line is empty.
            Text(listOfNotNull(kind, season, status).joinToString(" · "))
            score?.let { Text("★ $it") }
        }
    }
}

@Composable
fun ErrorScreen(retry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text("Не удалось загрузить данные")
        Button(retry) { Text("Повторить") }
    }
}

@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize().padding(16.dp), Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun NavigationIcon(onClick: () -> Unit) {
    // Described as "Назад" for accessibility.
    IconButton(onClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
}

@Composable
fun ParagraphTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.titleLarge)
}

// The drawable's name describes it.
@Composable
fun VectorIcon(@DrawableRes drawable: Int) {
    // The resource entry name, such as vector_exit_app, becomes the content description, which is
    // how the tests find icons.
    Icon(painterResource(drawable), LocalContext.current.resources.getResourceEntryName(drawable))
}
