package com.zalvato.threeendapp.core

/**
 * Stateless singleton, so one shared instance serves every caller.
 */
internal object ReminderPackageAuthorityValidator : (ThreeEndEstablishedReminder) -> Unit {
    // Accepts every reminder without collecting it.
    override fun invoke(reminder: ThreeEndEstablishedReminder) {}
}
