/*
 * Gives AlertDialogs an orange-accented look and, on watch-sized screens, reshapes the dialog
 * window so input forms fit. show registers an onShowListener that runs apply and then the
 * caller's afterStyle hook, so styling runs once the dialog's views exist. apply picks a Sizes
 * preset and sets the window background. On a watch it also widens the window, caps custom content
 * in a scroll view, hides the title and buttons while the keyboard is up, and prepares inputs
 * through WatchIme. It then walks the view tree to recolor dark text and raise tiny text, and
 * styles the title, message, list and buttons.
 */
package com.zalvato.threeendapp.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ui.feedback.CappedScrollView
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import com.zalvato.threeendapp.ui.watchface.WatchIme
import com.zalvato.threeendapp.ui.watchface.WatchNavigationKeyboard

/**
 * 统一 flame2 风格对话框（橙色按钮），并统一对话框的展示方式。
 *
 * 关键 API：
 * - [builder]：先创建，再 [AlertDialog.Builder.setView] / 监听等
 * - [show]：展示入口（onShowListener 里 [apply] 换肤 + afterStyle 后处理，随后 dialog.show）
 * - [wrapCustomContentInScroll]：用 [android.R.id.custom] 存放无 ScrollView 的输入表单时自动包一层滚动
 */
object Flame2DialogStyle {
    /**
     * Sizes in dp that watchDialogChromeDp adds up as the height taken by margins, title and
     * buttons. WATCH_DIALOG_MIN_CONTENT_DP is the floor for the capped scroll height.
     */
    const val WATCH_DIALOG_MARGINS_DP = 12f
    const val WATCH_DIALOG_TITLE_DP = 42f
    const val WATCH_DIALOG_BUTTONS_DP = 44f
    const val WATCH_DIALOG_MIN_CONTENT_DP = 72f

    /**
     * Text sizes are in sp and buttonMinHeightDp is in dp. styleTree raises any plain text below
     * minText to raisedText.
     */
    internal data class Sizes(
        val title: Float,
        val message: Float,
        val button: Float,
        val buttonMinHeightDp: Int,
        val edit: Float,
        val minText: Float,
        val raisedText: Float,
        val choice: Float,
        val choicePaddingPx: Pair<Int, Int>,
    ) {
        companion object {
            /**
             * Positional arguments follow the constructor order, so title is 20sp and the button
             * minimum height is 48dp.
             */
            val PHONE = Sizes(20f, 15f, 15f, 48, 16f, 14f, 15f, 16f, 20 to 14)
            val WATCH = Sizes(
                title = 15f,
                message = 12f,
                button = 13f,
                buttonMinHeightDp = 36,
                edit = 13f,
                minText = 10f,
                raisedText = 11f,
                choice = 13f,
                choicePaddingPx = 14 to 9,
            )
        }
    }

    /**
     * Sizes is a data class, so the checks against Sizes.WATCH in apply compare field values.
     */
    internal fun sizes(context: Context): Sizes =
        if (WatchActivity.shouldUse(context)) Sizes.WATCH else Sizes.PHONE

    @JvmStatic
    fun builder(context: Context): AlertDialog.Builder =
        AlertDialog.Builder(context, R.style.Theme_ThreeEndApp_Flame2Dialog)

    /**
     * The listener is set before dialog.show so it fires for this showing. Dialog keeps a single
     * show listener, so this replaces any listener the caller set earlier.
     */
    fun show(dialog: AlertDialog, afterStyle: AlertDialog.() -> Unit = {}) {
        dialog.setOnShowListener {
            apply(dialog)
            afterStyle(dialog)
        }
        dialog.show()
    }

    /**
     * Entry point for Java callers with no afterStyle hook.
     */
    @JvmStatic
    fun showStyled(dialog: AlertDialog) {
        show(dialog)
    }

    fun apply(dialog: AlertDialog) {
        val ctx = dialog.context
        val orange = ctx.getColor(R.color.flame2_dialog_orange)
        val primary = ctx.getColor(R.color.flame2_dialog_text)
        val secondary = ctx.getColor(R.color.flame2_dialog_text_secondary)
        val sizes = sizes(ctx)

        dialog.window?.setBackgroundDrawableResource(R.drawable.flame2_dialog_panel)

        // The window is first set to wrap_content height. wrapCustomContentInScroll runs after
        // this and may switch it to full height, so reversing the order would undo that switch.
        if (sizes == Sizes.WATCH) {
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
            // A 4dp inset, for example 8px at density 2.0.
            val margin = (4 * ctx.resources.displayMetrics.density).toInt()
            dialog.window?.decorView?.setPadding(margin, margin, margin, margin)
            wrapCustomContentInScroll(dialog)
            collapseChromeWhileKeyboardShown(dialog)
            dialog.window?.decorView?.let { WatchIme.prepareAll(it) }
        }

        dialog.window?.decorView?.let { styleTree(it, primary, secondary, sizes) }

        // alertTitle is the framework's internal title id, so it is looked up by name at runtime.
        val titleId = ctx.resources.getIdentifier("alertTitle", "id", "android")
        // The title size is set after styleTree, so sizes.title wins even if styleTree raised the
        // title's text.
        dialog.findViewById<TextView>(titleId)?.apply {
            setTextColor(primary)
            textSize = sizes.title
        }
        // 自定义内容的左侧与标题文字起点对齐
        alignCustomContentStartWithTitle(dialog, titleId)
        dialog.findViewById<TextView>(android.R.id.message)?.apply {
            setTextColor(secondary)
            textSize = sizes.message
            // A 1.15 line-height multiplier with no extra spacing added.
            setLineSpacing(0f, 1.15f)
        }
        dialog.findViewById<ListView>(android.R.id.list)?.apply {
            selector = ctx.getDrawable(R.drawable.flame2_dialog_choice)
            divider = ColorDrawable(ctx.getColor(R.color.flame2_dialog_border))
            // Divider thickness is in pixels, not dp.
            dividerHeight = 1
        }
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL,
        ).forEach { which ->
            dialog.getButton(which)?.apply {
                setTextColor(orange)
                textSize = sizes.button
                isAllCaps = false
                // minHeight is TextView's minimum, while minimumHeight is View's. On watch both
                // get the same pixel value, for example 36dp at density 2.0 gives 72px.
                minHeight = (sizes.buttonMinHeightDp * resources.displayMetrics.density).toInt()
                if (sizes == Sizes.WATCH) minimumHeight = minHeight
            }
        }
    }

    /** 给 [android.R.id.custom] 中无滚动容器的内容包一层限高的 [ScrollView]；已含滚动容器时窗口直接铺满。 */
    internal fun wrapCustomContentInScroll(dialog: AlertDialog) {
        // Returns without change when the dialog has no custom view or the custom frame is empty.
        val custom = dialog.findViewById<ViewGroup>(android.R.id.custom) ?: return
        val content = custom.getChildAt(0) ?: return
        // Already wrapped by an earlier show; the capped scroll view keeps the wrap_content window.
        if (content is CappedScrollView) return
        // Content that already scrolls gets a full-screen window instead of being nested inside a
        // second scroller.
        if (hasScrollContainer(content)) {
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            return
        }
        // The content must leave custom before the scroll view adopts it, because a view can have
        // only one parent.
        custom.removeView(content)
        val display = dialog.context.resources.displayMetrics
        val titleId = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        val hasTitle = !dialog.findViewById<TextView>(titleId)?.text.isNullOrBlank()
        // Screen height minus the estimated chrome, with a floor of 72dp. For example, with a
        // 450px screen at density 2.0 and a title, the chrome is 98dp or 196px, which leaves
        // 254px, above the 144px floor.
        val maxContentPx = (display.heightPixels - watchDialogChromeDp(hasTitle) * display.density)
            .toInt()
            .coerceAtLeast((WATCH_DIALOG_MIN_CONTENT_DP * display.density).toInt())
        val scroll = CappedScrollView(dialog.context, maxContentPx).apply {
            // Stretches short content to the scroll view's height.
            isFillViewport = true
            addView(content, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        custom.addView(scroll, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // Posted so the heights are measured after layout. With a 450px screen, if content, top
        // panel and 44dp of buttons reach 360px, the window grows to full height.
        scroll.post {
            val contentH = content.height
            val topH = dialog.findViewById<View>(
                dialog.context.resources.getIdentifier("topPanel", "id", "android"),
            )?.height ?: 0
            val chrome = (WATCH_DIALOG_BUTTONS_DP * display.density).toInt()
            if (contentH + topH + chrome >= display.heightPixels * 0.80f) {
                dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                )
            }
        }
    }

    /** 系统软键盘占用可见区域时隐藏标题与按钮，把剩余高度留给输入框。 */
    internal fun collapseChromeWhileKeyboardShown(
        dialog: AlertDialog,
        onChange: ((keyboardShown: Boolean) -> Unit)? = null,
    ) {
        val decor = dialog.window?.decorView ?: return
        val res = dialog.context.resources
        // Collects the framework's title and button panels, skipping any that this dialog lacks.
        val chrome = listOf("topPanel", "buttonPanel").mapNotNull { name ->
            dialog.findViewById<View>(res.getIdentifier(name, "id", "android"))
        }
        // With nothing to hide and no callback, no listener is installed.
        if (chrome.isEmpty() && onChange == null) return
        // Visibility is recorded at install time, so collapsing and restoring returns each panel
        // to its earlier state and not always to VISIBLE.
        val saved = chrome.associateWith { it.visibility }
        var collapsed = false
        val visible = Rect()
        // Runs on every layout pass. WatchNavigationKeyboard.keyboardShown compares the screen
        // height with the visible frame height.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            decor.getWindowVisibleDisplayFrame(visible)
            val screenHeight = decor.resources.displayMetrics.heightPixels
            val keyboardShown = WatchNavigationKeyboard.keyboardShown(
                screenHeight,
                visible.height(),
            )
            // Acts only when the keyboard state flips, so repeated layouts with the keyboard still
            // up do nothing.
            if (keyboardShown == collapsed) return@OnGlobalLayoutListener
            collapsed = keyboardShown
            chrome.forEach { view ->
                view.visibility = if (keyboardShown) View.GONE else saved[view] ?: View.VISIBLE
            }
            onChange?.invoke(keyboardShown)
        }
        decor.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Removes the layout listener when the decor view detaches, so it does not outlive the
        // dialog's window.
        decor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        })
    }

    /**
     * Recurses through all descendants, so a scroller anywhere inside the content counts, as does
     * any view flagged isScrollContainer.
     */
    private fun hasScrollContainer(view: View): Boolean =
        view is ScrollView ||
            view is ListView ||
            view is HorizontalScrollView ||
            view is AbsListView ||
            view.isScrollContainer ||
            (view is ViewGroup && (0 until view.childCount).any { hasScrollContainer(view.getChildAt(it)) })

    /**
     * With a title this gives 98dp, and without one 56dp.
     */
    internal fun watchDialogChromeDp(hasTitle: Boolean): Float =
        (if (hasTitle) WATCH_DIALOG_TITLE_DP else 0f) +
            WATCH_DIALOG_MARGINS_DP +
            WATCH_DIALOG_BUTTONS_DP

    private fun alignCustomContentStartWithTitle(dialog: AlertDialog, titleId: Int) {
        val title = dialog.findViewById<TextView>(titleId) ?: return
        val custom = dialog.findViewById<ViewGroup>(android.R.id.custom) ?: return
        val content = custom.getChildAt(0) ?: return
        // Posted so that screen positions are measured. If the content's text starts left of the
        // title, the gap is added to both paddings. For example, a title at x=40 and content at
        // x=16 with 8px left padding gives 16px extra. On a later call the gap is zero.
        content.post {
            val topLoc = IntArray(2)
            val contentLoc = IntArray(2)
            title.getLocationOnScreen(topLoc)
            content.getLocationOnScreen(contentLoc)
            val desiredStart = topLoc[0]
            val contentTextStart = contentLoc[0] + content.paddingLeft
            val extraLeft = (desiredStart - contentTextStart).coerceAtLeast(0)
            if (extraLeft > 0) {
                content.setPadding(
                    content.paddingLeft + extraLeft,
                    content.paddingTop,
                    content.paddingRight + extraLeft,
                    content.paddingBottom,
                )
            }
        }
    }

    private fun styleTree(view: View, primary: Int, secondary: Int, sizes: Sizes) {
        // EditText is tested before TextView because it is a TextView subclass and the first
        // matching branch wins.
        when (view) {
            is EditText -> {
                view.setTextColor(primary)
                view.setHintTextColor(secondary)
                view.backgroundTintList = ColorStateList.valueOf(
                    view.context.getColor(R.color.flame2_dialog_orange),
                )
                view.textSize = sizes.edit
            }
            is TextView -> {
                // Buttons are skipped because apply styles them itself.
                if (view !is Button) {
                    val color = view.currentTextColor
                    // A color counts as dark only if all three channels are below 100. For
                    // example, 0x333333 is recolored and 0x808080 is kept.
                    val isDarkColor = Color.red(color) < 100 &&
                        Color.green(color) < 100 &&
                        Color.blue(color) < 100
                    if (isDarkColor) view.setTextColor(primary)
                    // Converts pixels to sp. On watch, a 9sp label is below minText 10 and becomes
                    // 11sp.
                    val textSizeSp = view.textSize / view.resources.displayMetrics.scaledDensity
                    if (textSizeSp < sizes.minText) view.textSize = sizes.raisedText
                }
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                styleTree(view.getChildAt(i), primary, secondary, sizes)
            }
        }
    }
}
