/*
 * Exposes MailManager.deleteMessage as a plain (Long) -> Unit function, passing the id through
 * unchanged.
 */
package org.cyvolor.shikiapp.screens

import org.cyvolor.shikiapp.models.viewModels.UserViewModel

class MailManagerDeleteMessageAlt(
    private val receiver: UserViewModel.MailManager
) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        receiver.deleteMessage(id)
    }

}
