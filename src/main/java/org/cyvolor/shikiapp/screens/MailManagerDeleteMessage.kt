/*
 * Adapts a MailManager into a (Long) -> Unit function that forwards each id to its deleteMessage.
 */
package org.cyvolor.shikiapp.screens

import org.cyvolor.shikiapp.models.viewModels.UserViewModel

class MailManagerDeleteMessage(
    private val receiver: UserViewModel.MailManager
) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        receiver.deleteMessage(id)
    }

}
