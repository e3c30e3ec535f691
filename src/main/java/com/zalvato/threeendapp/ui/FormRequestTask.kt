/*
 * Wraps one form request as a Runnable so it can be handed to a thread or executor; run passes
 * every captured value, unchanged and in order, to MyInfoActivity.runFormRequest.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndSession
import org.json.JSONObject

class FormRequestTask(
    val activity: MyInfoActivity,
    val session: ThreeEndSession,
    val text: String,
    val number: Int,
    val secondText: String,
    val flag: Boolean,
    val payload: JSONObject,
    val thirdText: String,
    val optionalNumber: Int?,
    val formContext: MyInfoActivity.FormRequestContext,
    val fourthText: String,
    val secondFlag: Boolean
) : Runnable {
    override fun run() {
        // The argument order must match runFormRequest exactly: the four text values are all
        // Strings, so a swap would still compile.
        MyInfoActivity.runFormRequest(this.activity, this.session, this.text, this.number, this.secondText, this.flag, this.payload, this.thirdText, this.optionalNumber, this.formContext, this.fourthText, this.secondFlag)
    }
}
