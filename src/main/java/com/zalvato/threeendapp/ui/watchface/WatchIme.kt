/*
 * Sets soft-keyboard options on the EditTexts in a view tree. prepareAll collects the enabled,
 * focusable fields depth-first and marks the last visible one. prepare then writes the result of
 * options, but only the values that changed.
 */
package com.zalvato.threeendapp.ui.watchface

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * 给视图树里可用的 `EditText` 补齐输入法选项：不用提取界面、去掉“无回车动作”标志、
 * 文本框改为单行；未指定动作时，最后一个可见输入框用“完成”，其余用“下一个”。
 */
internal object WatchIme {
    data class Options(val imeOptions: Int, val rawInputType: Int)

    fun options(imeOptions: Int, inputType: Int, last: Boolean): Options {
        /**
         * Existing flags are kept; the only changes are adding no-extract and removing
         * no-enter-action.
         */
        var ime = (imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI) and
            EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
        /**
         * An action that is already set, such as SEARCH, is left alone; only an unspecified action
         * becomes DONE or NEXT.
         */
        if (imeOptions and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_UNSPECIFIED) {
            ime = (ime and EditorInfo.IME_MASK_ACTION.inv()) or
                if (last) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        }
        /**
         * Only text-class inputs lose the multi-line flag; number, phone and other classes pass
         * through unchanged.
         */
        val raw = if (inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT) {
            inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE.inv()
        } else {
            inputType
        }
        return Options(ime, raw)
    }

    /** 只在值变了时才写。 */
    fun prepare(edit: EditText, last: Boolean) {
        val next = options(edit.imeOptions, edit.inputType, last)
        if (edit.imeOptions != next.imeOptions) edit.imeOptions = next.imeOptions
        // setRawInputType changes the type integer without modifying the view's other state.
        if (edit.inputType != next.rawInputType) edit.setRawInputType(next.rawInputType)
    }

    fun prepareAll(root: View) {
        val edits = ArrayList<EditText>()
        collect(root, edits)
        // The VISIBLE check covers fields whose isShown is false, for example when they are not
        // attached yet. If no field qualifies, every field gets NEXT.
        val visible = edits.lastOrNull { it.isShown || it.visibility == View.VISIBLE }
        edits.forEach { prepare(it, it === visible) }
    }

    private fun collect(view: View, out: MutableList<EditText>) {
        if (view is EditText) {
            if (view.isEnabled && view.isFocusable) out += view
            return
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
        }
    }
}
