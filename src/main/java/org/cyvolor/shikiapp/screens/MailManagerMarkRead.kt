/*
 * Adapts MailManager.markRead into a (Long, Int) -> Unit function; the Int isRead flag passes
 * through unconverted.
 */
package org.cyvolor.shikiapp.screens

import org.cyvolor.shikiapp.models.viewModels.UserViewModel

class MailManagerMarkRead(
    private val receiver: UserViewModel.MailManager
) : Function2<Long, Int, Unit> {
    override fun invoke(
        ids: Long,
        isRead: Int
    ) {
        receiver.markRead(ids, isRead)
    }

}
