/*
 * A no-argument callback that saves file to the gallery with label, shows a long toast telling the
 * user to pick it from the album in the scan screen, then opens the pay app chosen by which.
 */
package com.zalvato.threeendapp.ui.tip

import android.app.Activity
import android.widget.Toast
import java.io.File

internal class PayTipSaveAction(
    private val activity: Activity,
    private val file: File,
    private val label: String,
    private val which: String,
) : Function0<Unit> {
    override fun invoke() {
        ThreeEndTipHeart.saveToGallery(activity, file, label, true)
        Toast.makeText(activity, "收款码已存相册，在扫一扫里点「相册」选它", Toast.LENGTH_LONG).show()
        ThreeEndTipHeart.openPayApp(activity, which)
    }
}
