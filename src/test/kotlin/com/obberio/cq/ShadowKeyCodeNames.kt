package com.obberio.cq

import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyEvent

/**
 * Test stand-in: Robolectric leaves KeyEvent's native key-name lookup empty, so keyCodeToString
 * gives bare numbers. This names a key code after its KEYCODE_ constant, as the platform does.
 */
@Implements(KeyEvent::class)
class ShadowKeyCodeNames : ShadowKeyEvent() {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeKeyCodeToString(keyCode: Int): String? = KeyEvent::class.java.fields
            .firstOrNull { it.name.startsWith("KEYCODE_") && it.type == Int::class.java && it.getInt(null) == keyCode }
            ?.name?.removePrefix("KEYCODE_")
    }
}
