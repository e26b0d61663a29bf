/*
 * Shows a calendar screen with a refresh bar and two tabs over a pager. The view model's response
 * decides what sits below the tabs: an error view, a loading view, or, on success, a featured feed
 * of trending, random and recently updated titles on page 0 and a fixed notice on page 1. The
 * arrow on the updates row sets a saved flag that slides a full-screen list of all loaded updates
 * over the screen and passes the flag to the bar-visibility holder. Back or the navigation icon
 * clears that flag again. Taps on any card pass a Screen to onNavigate.
 */
package org.cyvolor.shikiapp.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.ui.AnimeCalendar
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.models.viewModels.CalendarViewModel
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.CalendarOngoingCard
import org.cyvolor.shikiapp.ui.templates.CatalogCardItem
import org.cyvolor.shikiapp.ui.templates.ErrorScreen
import org.cyvolor.shikiapp.ui.templates.LoadingScreen
import org.cyvolor.shikiapp.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.ui.templates.ParagraphTitle
import org.cyvolor.shikiapp.utils.navigation.LocalBarVisibility
import org.cyvolor.shikiapp.utils.navigation.Screen

/**
 * Entry composable; the refresh button and the error view both call loadData, so a retry and a
 * manual refresh take the same path.
 */
@Composable
fun CalendarScreen(onNavigate: (Screen) -> Unit) {
    val bar = LocalBarVisibility.current
    val viewModel = viewModel<CalendarViewModel>()
    // Lifecycle-aware collection stops reading the view model's state while the screen is below
    // STARTED and resumes with the latest value.
    val response by viewModel.response.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The order of the titles fixes the pager indexes: index 0 is the featured tab and index 1 the
    // schedule tab, matching the branches in CalendarView.
    val tabTitles = arrayOf(
        stringResource(R.string.text_featured), stringResource(R.string.text_schedule)
    )
    // The page count comes from the array, so it is always 2 here.
    val pagerState = rememberPagerState(pageCount = tabTitles::size)
    // Saveable state keeps the full updates list open across configuration changes.
    var showFullUpdates by rememberSaveable { mutableStateOf(false) }

    // Runs on the first composition with false and again on every change, so the bar holder always
    // gets the current overlay state.
    LaunchedEffect(showFullUpdates) {
        bar.toggle(showFullUpdates)
    }

    // Each change of currentPage launches an instant scrollToPage to that page in the screen's
    // scope. The launch runs outside the collector, so collectLatest does not cancel it when the
    // page changes again.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collectLatest { page ->
            scope.launch { pagerState.scrollToPage(page) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    IconButton(onClick = viewModel::loadData) {
                        Icon(
                            imageVector = Icons.Default.Refresh, contentDescription = ""
                        )
                    }
                })
        }) {
        Column {
            // The Scaffold's inner padding is applied only to the tab row. The content below it is
            // placed by the Column, under the tabs.
            PrimaryTabRow(selectedTabIndex = pagerState.currentPage, modifier = Modifier.padding(it)) {
                tabTitles.forEachIndexed { index, title ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = { onScroll(scope, pagerState, index) },
                        text = { Text(title) })
                }
            }
            // Any Response state other than these three draws nothing below the tabs.
            when (response) {
                is Response.Error -> ErrorScreen(viewModel::loadData)
                is Response.Loading -> LoadingScreen()
                is Response.Success -> CalendarView(
                    (response as Response.Success).data,
                    pagerState,
                    { showFullUpdates = true },
                    onNavigate
                )

                else -> Unit
            }
        }
    }

    // The overlay is composed after the Scaffold and also gets a zIndex, so it draws above the
    // screen. It collects the updates flow a second time, separate from the collector in
    // CalendarView, and exists only while the response is a success.
    if (response is Response.Success) {
        val updates = (response as Response.Success<AnimeCalendar>).data.updates.collectAsLazyPagingItems()

        AnimeUpdatesFull(updates, showFullUpdates, onNavigate) { showFullUpdates = false }
    }
}

@Composable
private fun CalendarView(
    calendar: AnimeCalendar,
    pagerState: PagerState,
    onShow: () -> Unit,
    onNavigate: (Screen) -> Unit
) {
    // This paging collector feeds only the preview row on the first page.
    val updates = calendar.updates.collectAsLazyPagingItems()

    // Page 0 is the scrolling feed and page 1 is a hard-coded notice. The when has no other
    // branch, which covers the two pages this pager has.
    HorizontalPager(pagerState) {
        when (it) {
            0 -> LazyColumn(
                contentPadding = PaddingValues(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item { Trending(calendar.trending, onNavigate) }
                item { Random(calendar.random, onNavigate) }
                item { Updates(updates, onShow, onNavigate) }
            }

            1 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "На данный момент календарь выхода серий отключён на стороне сервера",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
private fun Trending(list: List<Content>, onNavigate: (Screen) -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphTitle(stringResource(R.string.text_airing))
            // The arrow opens the catalog with status = true; cards open the anime by its id.
            IconButton(onClick = { onNavigate(Screen.Catalog(status = true)) }) {
                Icon(imageVector = Icons.Default.NavigateNext, contentDescription = "")
            }
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            calendarTrendingItems(list) { onNavigate(Screen.Anime(it.id)) }
        }
    }
}

@Composable
private fun Random(list: List<Content>, onNavigate: (Screen) -> Unit) {
    Column {
        ParagraphTitle(text = stringResource(R.string.text_random), modifier = Modifier.padding(bottom = 8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            calendarRandomItems(list) { onNavigate(Screen.Anime(it.id)) }
        }
    }
}

/**
 * Preview row of recent updates. The arrow calls onShow, which opens the full overlay instead of
 * navigating.
 */
@Composable
private fun Updates(
    updates: LazyPagingItems<Content>, onShow: () -> Unit, onNavigate: (Screen) -> Unit
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphTitle(stringResource(R.string.text_updates_anime))
            IconButton(onClick = onShow) {
                Icon(imageVector = Icons.Default.NavigateNext, contentDescription = "")
            }
        }

        // While the first page or a refresh is loading, a loading view replaces the row. Later
        // appends keep the row on screen.
        if (updates.loadState.refresh is LoadState.Loading) {
            LoadingScreen()
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The row is capped at 12 entries. With 30 loaded items it shows 12, and with 5 it
                // shows 5. Keys come from the content id, so items keep their identity when pages
                // arrive.
                items(updates.itemCount.coerceAtMost(12), updates.itemKey { it.id }) {
                    // Index lookups can return null for items that are not yet loaded, and those
                    // slots draw nothing.
                    updates[it]?.let { content ->
                        CalendarOngoingCard(
                            content.title, null, content.poster
                        ) { onNavigate(Screen.Anime(content.id)) }
                    }
                }
            }
        }
    }
}

/**
 * Full list of updates that slides in from the right edge and out the same way, driven by the
 * visible flag. onHide is the only way this component clears the flag.
 */
@Composable
private fun AnimeUpdatesFull(
    updates: LazyPagingItems<Content>, visible: Boolean, onNavigate: (Screen) -> Unit, onHide: () -> Unit
) {
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.zIndex(10f),
        enter = slideInHorizontally { it },
        exit = slideOutHorizontally { it }
    ) {
        // Back is intercepted only while visible is true. During the exit animation visible is
        // already false, so back presses go to the rest of the app.
        BackHandler(visible, onHide)

        Scaffold(topBar = {
            TopAppBar(title = {}, navigationIcon = { NavigationIcon(onHide) })
        }) {
            if (updates.loadState.refresh is LoadState.Loading) {
                LoadingScreen()
            } else {
                // Unlike the preview row, this list shows every loaded item, so scrolling reaches
                // the end and the pager loads more.
                LazyColumn(contentPadding = it) {
                    items(updates.itemCount, updates.itemKey { it.id }) {
                        updates[it]?.let { content ->
                            CatalogCardItem(
                                title = content.title,
                                kind = content.kind,
                                season = content.season,
                                score = content.score,
                                status = content.status,
                                poster = content.poster
                            ) { onNavigate(Screen.Anime(content.id)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Launches the animated page change in the given scope, so a tab click returns at once and the
 * pager animates to the page at that index.
 */
internal fun onScroll(scope: CoroutineScope, state: PagerState, index: Int) {
    scope.launch {
        state.animateScrollToPage(index)
    }
}
