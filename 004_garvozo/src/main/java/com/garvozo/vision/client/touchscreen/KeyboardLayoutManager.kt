/*
 * Keeps the client's keyboard layouts: two built-in ones plus a list fetched once from the Gateway
 * when this object is first initialized. That list is then kept current by applying layout diffs
 * that arrive as push notifications matching the "_keyboard_upd_" filter. The diff handler changes
 * userLayouts in place, so every later lookup sees the changes. Name lookups try the built-in
 * layouts first, and the preferred layout falls back to modern English.
 */
package com.garvozo.vision.client.touchscreen

import com.google.common.reflect.TypeToken
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager
import com.garvozo.ignition.client.model.ClientLocalizationManager
import com.garvozo.ignition.common.gateway.messages.PushNotification
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayoutDiff
import com.garvozo.ignition.common.util.LoggerEx

object KeyboardLayoutManager : FilteredPushNotificationListener("", "_keyboard_upd_") {

    private val logger = LoggerEx.newBuilder().build("KeyboardLayoutManager")

    // Layouts defined on the Gateway; empty if they could not be fetched
    @JvmStatic
    val userLayouts: MutableList<KeyboardLayout> =
        try {
            val cm: GatewayConnectionManager = GatewayConnectionManager.getInstance()
            val json = cm.getGatewayInterface().invoke("I18N.getKeyboardLayouts") as String
            KeyboardLayout.GSON.fromJson<List<KeyboardLayout>>(
                json,
                object : TypeToken<List<KeyboardLayout>>() {}.getType()
            ).toMutableList()
        } catch (e: Throwable) {
            logger.error("Unable to fetch keyboard layouts from the Gateway", e)
            ArrayList()
        }

    @JvmStatic
    val systemLayouts: List<KeyboardLayout> = listOf(
        KeyboardLayout.englishModern,
        KeyboardLayout.englishCompatibility
    )

    @JvmStatic
    val allLayouts: List<KeyboardLayout>
        get() {
            // Builds and sorts a fresh combined list on each access, so it reflects the latest
            // diffs.
            return (systemLayouts + userLayouts).sortedBy { it.title }
        }

    val layoutForPreferredLocale: KeyboardLayout
        get() {
            val userLanguage = ClientLocalizationManager.get().getPreviewLocale().getLanguage()
            // When several Gateway layouts support the language, list order decides: the earliest
            // match wins.
            return userLayouts.firstOrNull { it.supportedLanguages.contains(userLanguage) }
                ?: KeyboardLayout.englishModern
        }

    // Applies a layout diff pushed by the Gateway to the user layouts
    override fun receive(notification: PushNotification) {
        val diff = KeyboardLayoutDiff.fromJson(notification.message as String)
        logger.debugf("Received keyboard layout diff %s", diff)

        if (!diff.isEmpty()) {
            val (added, updated, removed) = diff
            // The list iterator lets removals and replacements happen in one pass over the list.
            val iter = userLayouts.listIterator()
            while (iter.hasNext()) {
                val layout = iter.next()
                val rid = layout.id
                // An id listed in both removed and updated is removed, because this check comes
                // first.
                if (removed.contains(rid)) {
                    logger.debugf("Removing layout %s (id: %s)", layout.name, layout.id)
                    iter.remove()
                } else if (updated.containsKey(rid)) {
                    logger.debugf("Updating layout %s (id: %s)", layout.name, layout.id)
                    logger.tracef("Updated layout %s: %s", layout.id, layout)
                    iter.set(updated.getValue(layout.id))
                }
            }
            logger.debugf("Adding new layouts %s", added.joinToString(prefix = "[", postfix = "]") { "${it.name} (${it.id})" })
            // Added layouts are appended after the pass, so this diff's removals and updates never
            // touch them.
            userLayouts.addAll(added)
        }
    }

    @JvmStatic
    fun deserializePushNotification(payload: ByteArray): String = String(payload, Charsets.UTF_8)

    @JvmStatic
    operator fun get(layout: String): KeyboardLayout? {
        // A built-in layout wins a name clash with a Gateway layout; returns null if neither list
        // has the name.
        return systemLayouts.firstOrNull { it.name == layout } ?: userLayouts.firstOrNull { it.name == layout }
    }
}
