/*
 * Adapts MailManager.getDialog into a three-argument function type, forwarding id, name and
 * prevname in the same order.
 */
package org.cyvolor.shikiapp.screens

import org.cyvolor.shikiapp.models.viewModels.UserViewModel

class MailManagerGetDialog(
    private val receiver: UserViewModel.MailManager
) : Function3<Long, String, String, Unit> {
    override fun invoke(
        id: Long,
        name: String,
        prevname: String
    ) {
        receiver.getDialog(id, name, prevname)
    }

}
