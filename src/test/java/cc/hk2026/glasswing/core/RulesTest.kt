/*
 * Checks three things: how RemoteConfig.from fills defaults and filters odd values, when
 * Subscribe.hasPlan counts a plan as active, and how versionLess orders dotted versions.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun json(s: String) = Json.parseToJsonElement(s).jsonObject

    @Test fun remoteConfigFallsBackAndFiltersValues() {
        // An empty object gives every default: the popup, maintenance and check-in are off, guests
        // are allowed on the default domain, the prompt mode is smart, and there is no update
        // info.
        val empty = RemoteConfig.from(json("{}"))
        assertFalse(empty.popupEnabled || empty.maintenanceEnabled || empty.checkinEnabled)
        assertTrue(empty.guestEnabled)
        assertEquals("guest.example", empty.guestDomain)
        assertEquals("smart", empty.invitePromptMode)
        assertNull(empty.android)
        assertEquals("", empty.popupId)

        // The enabled flags come as a boolean, a string and a number, to test how each kind is
        // read.
        val c = RemoteConfig.from(json("""{"popup":{"enabled":true,"id":"p7","title":"t"},
            "maintenance":{"enabled":"false","message":"m"},"checkin":{"enabled":1},
            "update":{"android":{"latest":"1.3.0","min":"1.2.0","url":"https://d.example/a.apk"}},
            "line_types":[" 住宅 ","",3],"invite_url":"https://i.example/r","website_url":"www.example",
            "guest":{"enabled":false,"domain":" "},"invite_prompt":{"mode":"daily"},"telegram_url":"https://t.example"}"""))
        // The number 1 counts as enabled, while the string "false" (checked below) does not.
        assertTrue(c.popupEnabled && c.checkinEnabled)
        assertFalse(c.maintenanceEnabled || c.guestEnabled)
        assertEquals("p7", c.popupId)
        assertEquals(listOf("1.3.0", "1.2.0"), listOf(c.android?.latest, c.android?.min))
        // Entries are trimmed, blank ones are dropped and the number 3 is kept as "3".
        assertEquals(listOf("住宅", "3"), c.lineTypes)
        assertNull(c.inviteUrl)       // no {code} placeholder
        assertNull(c.websiteUrl)      // not http
        // A blank domain falls back to the default.
        assertEquals("guest.example", c.guestDomain)
        assertEquals("daily", c.invitePromptMode)
        assertEquals("https://t.example", c.telegramUrl)
        // An unknown prompt mode falls back to "smart".
        assertEquals("smart", RemoteConfig.from(json("""{"invite_prompt":{"mode":"loud"}}""")).invitePromptMode)
        assertEquals("https://i.example/{code}", RemoteConfig.from(json("""{"invite_url":"https://i.example/{code}"}""")).inviteUrl)
    }

    @Test fun subscribeHasPlanNeedsPlanTrafficAndNoExpiry() {
        // Expiry values are Unix seconds.
        val now = System.currentTimeMillis() / 1000
        fun has(s: String) = Subscribe.from(json(s)).hasPlan
        assertTrue(has("""{"plan_id":1,"transfer_enable":1000,"expired_at":${now + 3600}}"""))
        // A null expiry means the plan never ends.
        assertTrue(has("""{"plan_id":1,"transfer_enable":1000,"expired_at":null}"""))
        // Numbers given as strings are accepted, and an expiry of 0 counts as no expiry.
        assertTrue(has("""{"plan_id":"1","transfer_enable":"1000","expired_at":0}"""))
        // Expired a minute ago.
        assertFalse(has("""{"plan_id":1,"transfer_enable":1000,"expired_at":${now - 60}}"""))
        // A plan with zero traffic does not count.
        assertFalse(has("""{"plan_id":1,"transfer_enable":0}"""))
        assertFalse(has("""{"plan_id":1}"""))
        assertFalse(has("""{"transfer_enable":1000}"""))
    }

    @Test fun versionLessComparesDottedNumbers() {
        assertTrue(versionLess("1.2.9", "1.2.10"))
        assertTrue(versionLess("1.2.9", "1.3"))
        // A leading "v" and a "-beta" suffix are ignored.
        assertTrue(versionLess("1.2.9", "v1.3.0-beta"))
        assertFalse(versionLess("1.10", "1.9"))
        // A missing trailing zero compares equal, in either order.
        assertFalse(versionLess("1.2", "1.2.0"))
        assertFalse(versionLess("1.2.0", "1.2"))
        assertFalse(versionLess("1.2.9", "1.2.9"))
    }
}
