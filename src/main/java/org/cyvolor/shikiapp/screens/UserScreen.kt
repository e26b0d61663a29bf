/*
 * Draws the profile tab. UserScreen shows sign-in, a spinner, an error with retry or the profile,
 * following the view model's LoginResponse. The profile can replace itself with the mail screen,
 * which hides the bottom bar. The mail screen shows either three pageable tabs of messages or one
 * open dialog, all driven by the state flows of the view model's mail manager. Destructive actions
 * go through ConfirmDialog, which closes itself before acting.
 */
package org.cyvolor.shikiapp.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.SubcomposeAsyncImage
import kotlinx.coroutines.CoroutineScope
import org.cyvolor.shikiapp.di.preferences
import org.cyvolor.shikiapp.models.ui.Profile
import org.cyvolor.shikiapp.models.ui.list.Dialog
import org.cyvolor.shikiapp.models.viewModels.ProfileViewModel
import org.cyvolor.shikiapp.models.viewModels.UserViewModel
import org.cyvolor.shikiapp.network.response.LoginResponse
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.ComposableSingletonsUserScreenKt as Slots
import org.cyvolor.shikiapp.ui.templates.*
import org.cyvolor.shikiapp.utils.navigation.LocalBarVisibility

/**
 * Tab titles follow the order of the mail manager's pages, so index 2 is notifications.
 */
private val mailTabs = listOf("Личные", "Новости", "Уведомления")

@Composable
fun UserScreen() {
    val viewModel = viewModel<ProfileViewModel>()
    val response by viewModel.response.collectAsStateWithLifecycle()

    // Logging is also the state before the first load, so the spinner shows until loadData
    // reports.
    when (val state = response) {
        LoginResponse.NotLogged -> SignIn()
        LoginResponse.Logging -> LoadingScreen()
        // Retry runs loadData again.
        LoginResponse.NetworkError -> ErrorScreen(viewModel::loadData)
        is LoginResponse.Logged -> Profile(state.data, viewModel)
    }
}

@Composable
private fun SignIn() {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text("Вы не вошли в аккаунт")
        Button({
            // Builds the OAuth authorize URL for the code flow with the messages scope. Values are
            // percent-encoded, so client id "app id" becomes app%20id. The browser later returns
            // to the redirect URI, which the deep link on the Login route catches.
            val url = preferences.run {
                "$baseUrl/oauth/authorize?client_id=${Uri.encode(clientId)}" +
                    "&redirect_uri=${Uri.encode(redirectUri)}&response_type=code&scope=messages"
            }
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }) { Text("Войти") }
    }
}

@Composable
private fun Profile(data: Profile, viewModel: ProfileViewModel) {
    val bar = LocalBarVisibility.current
    val unread by viewModel.mailManager.unread.collectAsStateWithLifecycle()
    // Saveable, so the mail screen survives a rotation; the sign-out prompt does not.
    var showMail by rememberSaveable { mutableStateOf(false) }
    var showExit by remember { mutableStateOf(false) }
    // Keyed on showMail, so the bottom bar hides while mail is open and shows again afterwards.
    LaunchedEffect(showMail) { bar.toggle(showMail) }

    // The effect above stays in the composition in both branches, because it comes before this
    // early return.
    if (showMail) return MailScreen(viewModel.mailManager) { showMail = false }

    Scaffold(topBar = {
        TopAppBar(title = { Text(data.nickname) }, actions = {
            IconButton({ showMail = true }) {
                // The badge appears only when there is unread mail, and it shows the summed count.
                if (unread > 0) BadgedBox({ Badge { Text("$unread") } }, content = Slots.badgedMailIcon)
                else Slots.mailIcon()
            }
            IconButton({ showExit = true }, content = Slots.exitIcon)
        })
    }) { padding ->
        LazyColumn(contentPadding = padding, modifier = Modifier.padding(horizontal = 16.dp)) {
            item {
                SubcomposeAsyncImage(data.avatar, data.nickname, Modifier.size(96.dp), content = Slots.imageOrSpinner)
            }
            // Sections with no lines are dropped, title included.
            listOf(
                "Избранное" to data.favourites, "Друзья" to data.friends, "Клубы" to data.clubs,
                "История" to data.history, "Комментарии" to data.comments
            ).filter { it.second.isNotEmpty() }.forEach { (title, list) ->
                item { ParagraphTitle(title, Modifier.padding(top = 16.dp)) }
                items(list) { Text(it) }
            }
        }
    }
    // Confirming closes the prompt and then signs out.
    if (showExit) ConfirmDialog(
        Slots.signOutConfirm, Slots.signOutCancel, null, { Text("Выйти из аккаунта?") }, { showExit = false },
        viewModel::signOut
    )
}

@Composable
private fun MailScreen(mailManager: UserViewModel.MailManager, onClose: () -> Unit) {
    val title by mailManager.title.collectAsStateWithLifecycle()
    val dialog by mailManager.dialog.collectAsStateWithLifecycle()
    val pagerState = rememberPagerState { mailTabs.size }
    val scope = rememberCoroutineScope()
    var deleteAll by remember { mutableStateOf(false) }
    // Back first closes an open dialog, and only then leaves mail.
    val back = { if (dialog != null) mailManager.closeDialog() else onClose() }
    // Keyed on the pager state, so it runs once per mail screen and loads the current tab on
    // entry.
    LaunchedEffect(pagerState) {
        mailManager.load(pagerState.currentPage)
        dialogMailCollect(pagerState, scope, mailManager)
    }
    BackHandler(onBack = back)

    // The delete-all action shows only on the notifications tab, and only while no dialog is open.
    Scaffold(topBar = {
        TopAppBar(
            title = { if (title.isEmpty()) Slots.mailTitle() else Text(title) },
            navigationIcon = { NavigationIcon(back) },
            actions = {
                if (dialog == null && pagerState.currentPage == 2)
                    IconButton({ deleteAll = true }, content = Slots.deleteAllIcon)
            })
    }) { padding ->
        Column(Modifier.padding(padding)) {
            // An open dialog replaces the tabs and the pager; returning from Column skips them.
            dialog?.let { return@Column DialogView(it, mailManager) }
            PrimaryTabRow(pagerState.currentPage) {
                mailTabs.forEachIndexed { index, tab ->
                    Tab(pagerState.currentPage == index, { onScroll(scope, pagerState, index) }, text = { Text(tab) })
                }
            }
            // The title is passed so that a dialog opened from a page can restore it on close.
            HorizontalPager(pagerState) { MailPage(it, mailManager, title) }
        }
    }
    // Confirming deletes every notification.
    if (deleteAll) ConfirmDialog(
        Slots.deleteAllConfirm, Slots.deleteAllCancel, Slots.deleteAllTitle, Slots.deleteAllText,
        { deleteAll = false }, mailManager::deleteAllNotifications
    )
}

@Composable
private fun MailPage(page: Int, mailManager: UserViewModel.MailManager, title: String) {
    val response by mailManager.mail[page].collectAsStateWithLifecycle()
    var deleting by remember { mutableStateOf<Long?>(null) }
    val getDialog = MailManagerGetDialog(mailManager)
    val markRead = MailManagerMarkRead(mailManager)

    when (val state = response) {
        is Response.Error -> ErrorScreen(MailManagerLoadData(mailManager))
        is Response.Loading -> LoadingScreen()
        is Response.Success -> LazyColumn(Modifier.fillMaxSize()) {
            state.data.forEach { message ->
                item(message.id) {
                    // Only private messages (page 0) open a dialog, keyed by the sender. Unread
                    // rows are raised by their tonal elevation.
                    ListItem(
                        headlineContent = { Text(message.from.nickname) },
                        modifier = Modifier.clickable { if (page == 0) getDialog(message.from.id, message.from.nickname, title) },
                        supportingContent = { Text(message.body) },
                        trailingContent = {
                            Row {
                                // Toggles the state: a read message is marked unread (0), an
                                // unread one read (1).
                                IconButton({ markRead(message.id, if (message.read) 0 else 1) }, content = Slots.markReadIcon)
                                // Only remembers the id; deletion waits for the confirm prompt
                                // below.
                                IconButton({ deleting = message.id }, content = Slots.deleteIcon)
                            }
                        },
                        tonalElevation = if (message.read) 0.dp else 4.dp
                    )
                }
                // A divider follows every message row.
                item(content = Slots.dividerItem)
            }
        }
    }
    // Dismissing clears the pending id, and confirming deletes that message.
    deleting?.let { id ->
        ConfirmDialog(
            Slots.deleteConfirm, Slots.deleteCancel, null, { Text("Удалить сообщение?") },
            { deleting = null }) { MailManagerDeleteMessage(mailManager)(id) }
    }
}

@Composable
private fun DialogView(dialog: Response<List<Dialog>>, mailManager: UserViewModel.MailManager) {
    // Saveable, so a draft survives a rotation.
    var text by rememberSaveable { mutableStateOf("") }
    Column {
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(8.dp)) {
            // Errors and loading show inside the list, so the input row stays visible.
            when (dialog) {
                is Response.Success -> dialogItems(dialog.data)
                is Response.Error -> item { ErrorScreen(mailManager::loadDialog) }
                is Response.Loading -> item(content = Slots.loadingItem)
            }
        }
        Row(Modifier.padding(8.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = Slots.messagePlaceholder)
            // The field is cleared at once, without waiting for the send, and blank text cannot be
            // sent.
            IconButton({ mailManager.sendMessage(text); text = "" }, enabled = text.isNotBlank(), content = Slots.sendIcon)
        }
    }
}

@Composable
private fun ConfirmDialog(
    confirm: @Composable RowScope.() -> Unit, cancel: @Composable RowScope.() -> Unit,
    title: (@Composable () -> Unit)?, text: @Composable () -> Unit, onDismiss: () -> Unit, onConfirm: () -> Unit
) {
    // The confirm button dismisses before acting, so the prompt closes even if the action fails.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDismiss(); onConfirm() }, content = confirm) },
        dismissButton = { TextButton(onDismiss, content = cancel) },
        title = title,
        text = text
    )
}

@Composable
fun MessageBubble(m: Dialog, modifier: Modifier) {
    // Own messages sit at the end on primaryContainer, and the other user's at the start on
    // surfaceVariant.
    Box(modifier.fillMaxWidth(), contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (m.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        ) { Text(m.text, Modifier.padding(8.dp)) }
    }
}

// Where a swipe or a tab's scroll will settle.
fun dialogMailPageSnapshot(pagerState: PagerState) = pagerState.targetPage

/**
 * Scrolls the pager and loads that tab, which shows Loading until the list arrives.
 */
fun dialogMailOnScroll(scope: CoroutineScope, pagerState: PagerState, mailManager: UserViewModel.MailManager, page: Int) {
    onScroll(scope, pagerState, page)
    mailManager.load(page)
}
