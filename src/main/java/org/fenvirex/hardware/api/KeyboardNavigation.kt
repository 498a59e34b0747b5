/*
 * Maps raw key and motion events to app actions, returning null for anything unhandled so the
 * caller can pass the event on. Both key mappers act only on uncanceled key-down events. Each
 * keeps one binding (F6 or Tab) working while text is being edited, then checks Ctrl shortcuts
 * before plain keys. Scroll values are clamped per axis, and zero or non-finite input yields null.
 */
package org.fenvirex.hardware.api

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

object KeyboardNavigation {

    fun conversationKey(event: KeyEvent, editing: Boolean): ConversationInput? {
        if (event.action != KeyEvent.ACTION_DOWN || event.isCanceled) return null
        // This check sits before the editing gate so panes can be switched from a text field.
        // Repeats are ignored so holding F6 does not toggle panes over and over.
        if (event.keyCode == KeyEvent.KEYCODE_F6 && event.hasNoModifiers() && event.repeatCount == 0) {
            return ConversationInput.SWITCH_PANE
        }
        if (editing) return null
        // Ctrl shortcuts fire once per press. An unmatched Ctrl key returns null here instead of
        // falling through to the plain-key bindings.
        if (event.repeatCount == 0 && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
            return when (event.keyCode) {
                KeyEvent.KEYCODE_F -> ConversationInput.SEARCH
                KeyEvent.KEYCODE_R -> ConversationInput.REPLY
                KeyEvent.KEYCODE_O -> ConversationInput.ATTACH
                KeyEvent.KEYCODE_U -> ConversationInput.UNREAD
                KeyEvent.KEYCODE_M -> ConversationInput.MENU
                else -> null
            }
        }
        // Shift+F10 is a second way to reach MENU besides Ctrl+M.
        if (event.repeatCount == 0 && event.keyCode == KeyEvent.KEYCODE_F10 && event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
            return ConversationInput.MENU
        }
        // The remaining bindings need no modifiers and accept auto-repeat, so holding an arrow or
        // page key keeps moving.
        if (!event.hasNoModifiers()) return null
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> ConversationInput.PREVIOUS
            KeyEvent.KEYCODE_DPAD_DOWN -> ConversationInput.NEXT
            KeyEvent.KEYCODE_MOVE_HOME -> ConversationInput.FIRST
            KeyEvent.KEYCODE_MOVE_END -> ConversationInput.LAST
            KeyEvent.KEYCODE_PAGE_UP -> ConversationInput.PAGE_BACK
            KeyEvent.KEYCODE_PAGE_DOWN -> ConversationInput.PAGE_FORWARD
            else -> null
        }
    }

    fun key(event: KeyEvent, editing: Boolean): NavigationInput? {
        if (event.action != KeyEvent.ACTION_DOWN || event.isCanceled) return null
        // Tab is checked before the editing gate so focus can leave a text field. Any other
        // modifier combination with Tab returns null.
        if (event.keyCode == KeyEvent.KEYCODE_TAB) {
            return when {
                event.hasNoModifiers() -> NavigationInput.FOCUS_NEXT
                event.hasModifiers(KeyEvent.META_SHIFT_ON) -> NavigationInput.FOCUS_PREVIOUS
                else -> null
            }
        }
        if (editing) return null
        if (event.hasModifiers(KeyEvent.META_CTRL_ON) && event.repeatCount == 0) {
            return when (event.keyCode) {
                KeyEvent.KEYCODE_F -> NavigationInput.SEARCH
                KeyEvent.KEYCODE_N -> NavigationInput.NEW_MESSAGE
                else -> null
            }
        }
        if (!event.hasNoModifiers()) return null
        return when (event.keyCode) {
            // The search key fires once per press, while the page, Home and End keys repeat while
            // held.
            KeyEvent.KEYCODE_SEARCH -> if (event.repeatCount == 0) NavigationInput.SEARCH else null
            KeyEvent.KEYCODE_PAGE_UP -> NavigationInput.PAGE_BACKWARD
            KeyEvent.KEYCODE_PAGE_DOWN -> NavigationInput.PAGE_FORWARD
            KeyEvent.KEYCODE_MOVE_HOME -> NavigationInput.START
            KeyEvent.KEYCODE_MOVE_END -> NavigationInput.END
            else -> null
        }
    }

    fun scroll(event: MotionEvent): ScrollDelta? {
        if (event.actionMasked != MotionEvent.ACTION_SCROLL) return null
        return when {
            // Rotary encoders are tested first and read only AXIS_SCROLL. In both branches the
            // vertical value is negated before clamping to ±8, so a reading of 12 becomes -8.
            event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER) -> bounded(
                horizontal = 0f,
                vertical = -event.getAxisValue(MotionEvent.AXIS_SCROLL),
                max = 8f,
            )
            event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) -> bounded(
                horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                vertical = -event.getAxisValue(MotionEvent.AXIS_VSCROLL),
                max = 8f,
            )
            else -> null
        }
    }

    /**
     * Pixel values pass through without negation and are clamped to ±4096, so 5000 becomes 4096.
     */
    fun rotaryPixels(horizontal: Float, vertical: Float): ScrollDelta? =
        bounded(horizontal, vertical, 4096f)

    private fun bounded(horizontal: Float, vertical: Float, max: Float): ScrollDelta? {
        // NaN, infinite or all-zero input gives null. A single zero axis is kept when the other
        // axis is nonzero.
        if (!horizontal.isFinite() || !vertical.isFinite() || horizontal == 0f && vertical == 0f) return null
        return ScrollDelta(
            horizontal = horizontal.coerceIn(-max, max),
            vertical = vertical.coerceIn(-max, max),
        )
    }
}
