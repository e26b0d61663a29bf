/*
 * A request's state is modeled as loading, success with data, or error, and login state has its
 * own set of cases.
 */
package org.cyvolor.shikiapp.network.response

import org.cyvolor.shikiapp.models.ui.Profile

sealed interface Response<out T> {
    data object Loading : Response<Nothing>
    data class Success<T>(val data: T) : Response<T>
    data object Error : Response<Nothing>
}

/**
 * Any exception thrown by load, including HTTP failures, becomes Error, and its details are
 * dropped.
 */
suspend fun <T> fetch(load: suspend () -> T): Response<T> =
    runCatching { load() }.fold({ Response.Success(it) }, { Response.Error })

sealed interface LoginResponse {
    data object NotLogged : LoginResponse
    data object Logging : LoginResponse
    data class Logged(val data: Profile) : LoginResponse
    data object NetworkError : LoginResponse
}
