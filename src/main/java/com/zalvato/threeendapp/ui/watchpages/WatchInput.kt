package com.zalvato.threeendapp.ui.watchpages

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ScrollView
import androidx.annotation.StyleRes
import com.zalvato.threeendapp.R
import kotlin.jvm.JvmStatic

/**
 * Keyboard and dialog behavior for the compact watch pages.
 *
 * Nothing here changes behavior unless the activity is running on the watch
 * ([WatchPageCompact.isWatch]).
 */
object WatchInput {

    /**
     * `IME_FLAG_NO_EXTRACT_UI` plus `IME_FLAG_NO_FULLSCREEN`, so the IME
     * never expands over the screen.
     */
    const val IME_FLAGS_WATCH =
        EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN

    /**
     * Let the window shrink when the keyboard opens instead of overlapping
     * the fields.
     */
    @JvmStatic
    fun resizeForKeyboard(activity: Activity) {
        // Off the watch the window keeps its existing soft input mode.
        if (!WatchPageCompact.isWatch(activity)) return
        // ADJUST_RESIZE shrinks the window so a scroll view can scroll to a field, and
        // STATE_HIDDEN keeps the keyboard closed when the page opens.
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN,
        )
    }

    /**
     * Keep the watch IME flags applied. A no-op once the flags are set.
     *
     * @return `true` if the field's options were just (re)applied, so the
     *   caller knows an already-open input view needs to be rebuilt.
     */
    @JvmStatic
    fun applyWatchImeFlags(field: EditText): Boolean {
        // The OR only adds the two flags, so the field's existing IME action bits are kept.
        val wanted = field.imeOptions or IME_FLAGS_WATCH
        if (wanted == field.imeOptions) return false
        field.imeOptions = wanted
        return true
    }

    /**
     * Keep a field from ever drawing over the screen.
     *
     * Sets [IME_FLAGS_WATCH] and restarts the input of a field that already
     * has focus, so the flags reach the keyboard on screen and not only the
     * next one.
     */
    @JvmStatic
    fun noFullscreen(field: EditText) {
        if (!WatchPageCompact.isWatch(field.context)) return
        if (applyWatchImeFlags(field) && field.isFocused) {
            // A field without focus gets the new flags the next time its input starts, so no
            // restart is needed.
            field.context.getSystemService(InputMethodManager::class.java)?.restartInput(field)
        }
    }

    /**
     * Whether an editor action is a submit of any kind: a hardware Enter
     * pressed down, or DONE, NEXT, GO, SEND or [EditorInfo.IME_NULL].
     *
     * When a key code is given, only the key decides; pass the event's key
     * code and key action.
     */
    @JvmStatic
    fun isSubmitAction(actionId: Int, keyCode: Int?, keyAction: Int?): Boolean {
        // With a key event present the action id is ignored, so only an Enter key-down submits and
        // the matching key-up never does.
        if (keyCode != null) return isEnter(keyCode) && keyAction == KeyEvent.ACTION_DOWN
        return actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_GO ||
            actionId == EditorInfo.IME_ACTION_NEXT ||
            actionId == EditorInfo.IME_ACTION_SEND ||
            actionId == EditorInfo.IME_NULL
    }

    /**
     * A null event checks the action id alone.
     */
    @JvmStatic
    fun isSubmitAction(actionId: Int, event: KeyEvent?): Boolean =
        isSubmitAction(actionId, event?.keyCode, event?.action)

    /**
     * Whether this is the key-up of an Enter key.
     */
    @JvmStatic
    fun isEnterUp(event: KeyEvent?): Boolean {
        if (event != null && isEnter(event.keyCode)) {
            return event.action == KeyEvent.ACTION_UP
        }
        return false
    }

    /** The Enter key and the numeric keypad's Enter key. */
    private fun isEnter(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    /**
     * Wire [field] so Enter advances focus to [next].
     *
     * No-op off the watch: the phone keeps its own behavior untouched.
     */
    @JvmStatic
    fun next(field: EditText, next: EditText) {
        if (!WatchPageCompact.isWatch(field.context)) return
        // This replaces any earlier imeOptions, including an action set in XML.
        field.imeOptions = IME_FLAGS_WATCH or EditorInfo.IME_ACTION_NEXT
        field.nextFocusForwardId = next.id
        field.setOnEditorActionListener { _, actionId, event ->
            // Consume the key-up of Enter; the key-down already moved focus.
            if (isEnterUp(event)) return@setOnEditorActionListener true
            if (isSubmitAction(actionId, event)) {
                next.requestFocus()
                // Puts the caret at the end of the next field's text, or at 0 when there is no
                // text.
                next.setSelection(next.text?.length ?: 0)
                true
            } else {
                false
            }
        }
    }

    /**
     * Wire [field] so the DONE key hides the keyboard and, shortly after,
     * reveals [submit] inside [scroll].
     *
     * No-op off the watch.
     */
    @JvmStatic
    fun doneShows(field: EditText, scroll: ScrollView?, submit: View) {
        if (!WatchPageCompact.isWatch(field.context)) return
        field.imeOptions = IME_FLAGS_WATCH or EditorInfo.IME_ACTION_DONE
        field.setOnEditorActionListener { view, actionId, event ->
            if (isEnterUp(event)) return@setOnEditorActionListener true
            if (isSubmitAction(actionId, event)) {
                // Hiding the keyboard first lets the window resize before the reveal measures the
                // scroll view.
                hideKeyboard(view)
                view.clearFocus()
                // The 150 ms delay gives the resize time to lay out, so reveal reads the scroll
                // view's height after the keyboard has gone.
                view.postDelayed({ reveal(scroll, submit) }, 150)
                true
            } else {
                false
            }
        }
    }

    /**
     * Wire [field] so the DONE key only hides the keyboard.
     *
     * No-op off the watch.
     */
    @JvmStatic
    fun doneHides(field: EditText) {
        if (!WatchPageCompact.isWatch(field.context)) return
        field.imeOptions = IME_FLAGS_WATCH or EditorInfo.IME_ACTION_DONE
        field.setOnEditorActionListener { view, actionId, event ->
            if (isEnterUp(event)) return@setOnEditorActionListener true
            if (isSubmitAction(actionId, event)) {
                hideKeyboard(view)
                view.clearFocus()
                true
            } else {
                false
            }
        }
    }

    /**
     * Reveal [target] by walking the view offsets to [scroll] and scrolling
     * down just far enough to show its bottom edge.
     *
     * Without a scroll view, asks the framework to bring the target's
     * rectangle on screen instead.
     */
    @JvmStatic
    fun reveal(scroll: ScrollView?, target: View) {
        if (scroll == null) {
            // The rectangle is in the target's own coordinates, so it covers the whole view.
            target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height))
            return
        }
        var top = 0
        var view: View? = target
        // Sums top offsets from the target up to the scroll view, which gives the target's top
        // inside the scrolled content.
        while (view != null && view !== scroll) {
            top += view.top
            view = view.parent as? View
        }
        val bottom = top + target.height
        // Example: top 500 and height 40 give bottom 540; with a scroll height of 300 and bottom
        // padding of 20 this gives 540 - 300 + 20 = 260.
        val limit = bottom - scroll.height + scroll.paddingBottom
        val y = limit.coerceAtLeast(0)
        // Only scrolls down. A target that is already visible, or above the current position,
        // leaves the scroll where it is.
        if (y > scroll.scrollY) scroll.smoothScrollTo(0, y)
    }

    /**
     * Hide the software keyboard.
     */
    @JvmStatic
    fun hideKeyboard(view: View) {
        view.context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The context to show a spinner's dropdown in.
     *
     * Returned unmodified off the watch; on the watch it is wrapped in the
     * watch spinner theme.
     */
    @JvmStatic
    fun pickerContext(context: Context): Context {
        if (!WatchPageCompact.isWatch(context)) return context
        return ContextThemeWrapper(
            context,
            R.style.Theme_ThreeEndApp_Flame2Dialog_WatchSpinner,
        )
    }

    /**
     * The theme for an explicit picker dialog.
     *
     * On the watch the watch spinner theme replaces [phoneTheme]; off it
     * [phoneTheme] is untouched.
     */
    @JvmStatic
    fun pickerDialogTheme(context: Context, @StyleRes phoneTheme: Int): Int {
        return if (WatchPageCompact.isWatch(context)) {
            R.style.Theme_ThreeEndApp_Flame2Dialog_WatchSpinner
        } else {
            phoneTheme
        }
    }
}
