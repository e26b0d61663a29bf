/*
 * Holds one user's profile state and mailbox, for a user id that a subclass supplies. The profile
 * is published as a LoginResponse, which subclasses fill through emit from their loadData, using
 * the getters that call the user endpoints. MailManager keeps three mail tabs, an unread count and
 * one open dialog, each as its own state flow. Every change to a message is followed by a reload
 * of the current tab and of the unread count.
 */
package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.*
import io.ktor.client.request.delete
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.models.data.*
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.network.client.Network
import org.cyvolor.shikiapp.network.response.*

abstract class UserViewModel(saved: SavedStateHandle) : ViewModel() {
    // The writable source behind response; emit is the only way subclasses write to it.
    private val _response = MutableStateFlow<LoginResponse>(LoginResponse.Logging)
    // The first screen that shows the state starts loadData, once the subclass is ready.
    val response = _response.onStart { loadData() }.stateIn(viewModelScope, SharingStarted.Lazily, LoginResponse.Logging)
    val mailManager = MailManager()

    abstract val userId: Long

    abstract fun loadData()

    fun emit(value: LoginResponse) {
        _response.value = value
    }

    // These three start at once in viewModelScope and return a Deferred, so a caller can run them
    // together and await each one; a failure surfaces from await.
    fun getUser() = viewModelScope.async { Network.get<User>("api/users/$userId") }

    fun getClubs() = viewModelScope.async { Network.get<List<Club>>("api/users/$userId/clubs") }

    fun getFavourites() = viewModelScope.async { Network.get<Favourites>("api/users/$userId/favourites") }

    // These are the comments left on the user's profile, selected by type and id.
    suspend fun getComments() =
        Network.get<List<Comment>>("api/comments", "commentable_type" to "User", "commentable_id" to userId)

    suspend fun getFriends() = Network.get<List<User>>("api/users/$userId/friends")

    suspend fun getHistory() = Network.get<List<History>>("api/users/$userId/history")

    // Declared inner, so it reads the outer userId and shares viewModelScope.
    inner class MailManager {
        val unread = MutableStateFlow(0)
        // One state per tab, indexed like types: 0 is private, 1 is news, 2 is notifications.
        val mail = List(3) { MutableStateFlow<Response<List<Message>>>(Response.Loading) }
        // Null while no dialog is open.
        val dialog = MutableStateFlow<Response<List<Dialog>>?>(null)
        val title = MutableStateFlow("")
        private val types = listOf("private", "news", "notifications")
        // The tab loaded last; changes refresh this one.
        private var page = 0
        private var dialogId = 0L
        private var prevname = ""

        fun loadData() = load(page)

        // Unlike refresh, this clears the tab to Loading first, so a tab switch or a retry shows a
        // spinner.
        fun load(page: Int) {
            this.page = page
            mail[page].value = Response.Loading
            refresh(page)
        }

        // The list shown stays until the new one comes.
        private fun refresh(page: Int) {
            viewModelScope.launch {
                mail[page].value = fetch { Network.get<List<Message>>("api/users/$userId/messages", "type" to types[page]) }
            }
        }

        fun getUnreadMessages() {
            viewModelScope.launch {
                // Sums the three counters, so 1 + 1 + 1 gives 3. On failure the old count stays.
                runCatching { unread.value = Network.get<Unread>("api/users/$userId/unread_messages").run { messages + news + notifications } }
            }
        }

        // Whether the change succeeded or not, the page and the unread count are loaded anew.
        private fun change(call: suspend () -> Unit) {
            viewModelScope.launch {
                runCatching { call() }
                refresh(page)
                getUnreadMessages()
            }
        }

        // isRead is 1 to mark a message read and 0 to mark it unread.
        fun markRead(ids: Long, isRead: Int) = change { Network.post("api/messages/mark_read", "ids" to ids, "is_read" to isRead) }

        fun deleteMessage(id: Long) = change { Network.client.delete("api/messages/$id") }

        // Deletes everything of type notifications, the third tab.
        fun deleteAllNotifications() = change { Network.post("api/messages/delete_all", "type" to types[2]) }

        // prevname is the title restored when the dialog closes. The dialog is keyed by the other
        // user's id, which sendMessage also uses as the receiver.
        fun getDialog(id: Long, name: String, prevname: String) {
            dialogId = id
            this.prevname = prevname
            title.value = name
            dialog.value = Response.Loading
            loadDialog()
        }

        fun loadDialog() {
            viewModelScope.launch {
                dialog.value = fetch {
                    // A message is mine when its sender id equals the user id.
                    Network.get<List<Message>>("api/dialogs/$dialogId").map { Dialog(it.id, it.body, it.from.id == userId) }
                }
            }
        }

        fun sendMessage(text: String) {
            viewModelScope.launch {
                runCatching {
                    Network.post(
                        "api/messages", "message[body]" to text, "message[from_id]" to userId,
                        "message[to_id]" to dialogId, "message[kind]" to "Private"
                    )
                }
                // The dialog is reloaded even after a failed send, so the list shows what the
                // server holds.
                loadDialog()
            }
        }

        // Clearing dialog returns the screen to the tabs.
        fun closeDialog() {
            dialog.value = null
            title.value = prevname
        }
    }
}
