package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndProfileUncertainty
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to MyInfoActivity.applyUncertaintyToForm bound to activity, taking one argument. The
 * name and signature strings must match that method.
 */
internal class ApplyUncertaintyReference(activity: Any?) :
    FunctionReferenceImpl(
        1,
        activity,
        MyInfoActivity::class.java,
        "applyUncertaintyToForm",
        "applyUncertaintyToForm(Lcom/zalvato/threeendapp/core/ThreeEndProfileUncertainty\$View;)V",
        0
    ),
    (ThreeEndProfileUncertainty.View) -> Unit {
    /**
     * The receiver is the bound activity, and the cast fails if anything else was passed.
     */
    override fun invoke(view: ThreeEndProfileUncertainty.View) {
        (receiver as MyInfoActivity).applyUncertaintyToForm(view)
    }
}
