package org.cyvolor.shikiapp.screens

import org.cyvolor.shikiapp.models.viewModels.UserViewModel

/**
 * Behaves the same as MailManagerMarkRead: both arguments go to markRead.
 */
class MailManagerMarkReadAlt(
    private val receiver: UserViewModel.MailManager
) : Function2<Long, Int, Unit> {
    override fun invoke(
        p1: Long,
        p2: Int
    ) {
        receiver.markRead(p1, p2)
    }

}
