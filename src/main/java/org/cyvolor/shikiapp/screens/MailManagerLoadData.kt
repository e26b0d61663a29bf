/*
 * Wraps MailManager.loadData as a no-argument function; each invoke makes exactly one loadData
 * call.
 */
package org.cyvolor.shikiapp.screens

import org.cyvolor.shikiapp.models.viewModels.UserViewModel

class MailManagerLoadData(
    private val receiver: UserViewModel.MailManager
) : Function0<Unit> {
    override fun invoke() {
        receiver.loadData()
    }

}
