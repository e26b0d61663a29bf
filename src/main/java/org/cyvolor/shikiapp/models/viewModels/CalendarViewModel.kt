/*
 * Loads the calendar: two one-shot lists of anime and an endless paged list of recent ones,
 * published together as one Response state. loadData runs at creation and again on retry. Every
 * list goes through animes, which queries api/animes and maps each result to a card.
 */
package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.models.data.Anime
import org.cyvolor.shikiapp.models.ui.AnimeCalendar
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.models.ui.mappers.toContent
import org.cyvolor.shikiapp.network.client.Network
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.network.response.fetch

/**
 * Used as both the page size and the initial load size, so every load asks for 10 and page n
 * always starts at item 10·(n−1).
 */
private const val PAGE = 10

private suspend fun animes(vararg query: Pair<String, Any>) =
    Network.get<List<Anime>>("api/animes", *query).map { it.toContent() }

class CalendarViewModel : ViewModel() {
    private val _response = MutableStateFlow<Response<AnimeCalendar>>(Response.Loading)
    val response = _response.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            // Resetting to Loading first lets a retry show the spinner instead of the old error.
            _response.value = Response.Loading
            // The two lists are fetched one after the other, and if either throws, the whole state
            // becomes Error. The pager can only fail later, page by page, inside the paging flow.
            _response.value = fetch {
                AnimeCalendar(
                    trending = animes("status" to "ongoing", "order" to "popularity", "limit" to PAGE),
                    random = animes("order" to "random", "limit" to PAGE),
                    updates = Pager(PagingConfig(PAGE, initialLoadSize = PAGE)) { UpdatesSource() }.flow
                        .cachedIn(viewModelScope)
                )
            }
        }
    }
}

// Pages of the most recently aired anime, from 1.
private class UpdatesSource : PagingSource<Int, Content>() {
    /**
     * Returning null makes a refresh start again from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Content>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Content> {
        // A missing key means the first load. With 25 anime, pages 1 and 2 return 10 each and page
        // 3 returns 5, which is fewer than asked, so its next key is null and paging stops.
        val page = params.key ?: 1
        return runCatching { animes("order" to "aired_on", "page" to page, "limit" to params.loadSize) }.fold(
            { LoadResult.Page(it, null, if (it.size < params.loadSize) null else page + 1) },
            { LoadResult.Error(it) }
        )
    }
}
