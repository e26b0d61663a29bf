/*
 * Exposes MailManager.markRead as a two-argument function, forwarding the ids value and the Int
 * isRead flag as received.
 */
package org.cyvolor.shikiapp.screens

import org.cyvolor.shikiapp.models.viewModels.UserViewModel

class MailManagerMarkReadAlt(
    private val receiver: UserViewModel.MailManager
) : Function2<Long, Int, Unit> {
    override fun invoke(
        ids: Long,
        isRead: Int
    ) {
        receiver.markRead(ids, isRead)
    }

}
