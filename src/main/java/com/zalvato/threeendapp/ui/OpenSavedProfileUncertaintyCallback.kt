/*
 * Forwards a ThreeEndProfileUncertainty.View to MyInfoActivity.applyUncertaintyToForm on the
 * activity it was built with, so the call can be passed around as a plain function.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndProfileUncertainty

/**
 * MyInfoActivity.applyUncertaintyToForm bound to activity, taking one argument.
 */
internal class OpenSavedProfileUncertaintyCallback(private val activity: MyInfoActivity) :
    (ThreeEndProfileUncertainty.View) -> Unit {
    override fun invoke(view: ThreeEndProfileUncertainty.View) {
        activity.applyUncertaintyToForm(view)
    }
}
