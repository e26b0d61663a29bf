/*
 * Content holds an anime card's display-ready texts, with null for the fields the server left out.
 */
package org.cyvolor.shikiapp.models.ui.list

data class Content(
    val id: Long, val title: String, val poster: String, val kind: String?, val season: String?, val score: String?,
    val status: String?
)

// One message of a dialog; mine when the signed-in user sent it.
data class Dialog(val id: Long, val text: String, val mine: Boolean)
