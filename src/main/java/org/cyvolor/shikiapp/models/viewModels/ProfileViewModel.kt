/*
 * Drives the profile screen's login state by emitting LoginResponse values through the inherited
 * emit. loadData picks one path. With a stored token it fetches the profile. With an authorization
 * code from the Login route it first exchanges that code for a token. Otherwise it reports
 * NotLogged. Both fetch paths load user, clubs, comments, friends, history and favourites one
 * after another and map them into a single Logged payload, while the token and user id live in
 * preferences, which login and signOut write.
 */
package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import io.ktor.http.HttpStatusCode
import java.net.UnknownHostException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.cyvolor.shikiapp.di.preferences
import org.cyvolor.shikiapp.models.data.Token
import org.cyvolor.shikiapp.models.ui.mappers.mapper
import org.cyvolor.shikiapp.network.client.Network
import org.cyvolor.shikiapp.network.response.LoginResponse
import org.cyvolor.shikiapp.utils.navigation.Screen

class ProfileViewModel(saved: SavedStateHandle) : UserViewModel(saved) {

    private val mutex = Mutex()
    val args = saved.toRoute<Screen.Login>()

    /**
     * Read from preferences on each access, so an id stored by login is seen without recreating
     * the view model.
     */
    override val userId get() = preferences.userId

    override fun loadData() {
        when {
            // A stored token takes priority, so a code still present in the route is ignored once
            // a token exists.
            preferences.token != null -> getProfile()
            args.code != null -> login(args.code)
            else -> viewModelScope.launch {
                emit(LoginResponse.NotLogged)
            }
        }
    }

    private fun getProfile() {
        viewModelScope.launch {
            // Skips the Logging state when data is already shown, so a refresh keeps the current
            // profile visible until new data arrives.
            if (response.value !is LoginResponse.Logged)
                emit(LoginResponse.Logging)
            runCatching {
                val user = getUser().await()
                val clubs = getClubs().await()
                val comments = getComments()
                val friends = getFriends()
                val history = getHistory()
                val favourites = getFavourites().await()
                val data = mapper(user, clubs, comments, friends, history, favourites)
                emit(LoginResponse.Logged(data))
                mailManager.getUnreadMessages()
            }.onFailure { if (it is UnknownHostException) emit(LoginResponse.NetworkError) else emit(LoginResponse.NotLogged) }
        }
    }

    private fun login(code: String) {
        viewModelScope.launch {
            emit(LoginResponse.Logging)
            // The view model itself is the lock owner
            mutex.withLock(this@ProfileViewModel) {
                runCatching {
                    val token = Network.profile.getToken(code)
                    preferences.saveToken(token)
                    val whoAmI = Network.profile.whoAmI()
                    // Stored before the loaders below run, since userId reads it from preferences.
                    preferences.userId = whoAmI.id
                    val user = getUser().await()
                    val clubs = getClubs().await()
                    val comments = getComments()
                    val friends = getFriends()
                    val history = getHistory()
                    val favourites = getFavourites().await()
                    val data = mapper(user, clubs, comments, friends, history, favourites)
                    emit(LoginResponse.Logged(data))
                }.onFailure {
                    // Any failure, even one after the token was saved, resets both token and id so
                    // a half-finished login is not kept.
                    preferences.saveToken(Token.empty)
                    preferences.userId = 0
                    emit(LoginResponse.NotLogged)
                }
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            emit(LoginResponse.Logging)
            runCatching {
                val response = Network.profile.signOut()
                // Credentials are cleared only on an OK reply; any other status or exception keeps
                // them and reports NetworkError.
                if (response.status == HttpStatusCode.OK) {
                    preferences.saveToken(Token.empty)
                    preferences.userId = 0
                    emit(LoginResponse.NotLogged)
                } else emit(LoginResponse.NetworkError)
            }.onFailure { emit(LoginResponse.NetworkError) }
        }
    }
}
