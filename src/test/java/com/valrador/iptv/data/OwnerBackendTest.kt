/*
 * Runs `DeviceMonitor` and `RemoteControl` against a MockWebServer that imitates the backend's RPC
 * endpoints under /rest/v1/rpc/<name>. `setUp` points `SupabaseConfig` at the server with key "k",
 * and `tearDown` restores the saved url and key. The dispatcher records each JSON body by RPC name
 * and answers from `replies`. It returns 401 for a non-POST request, a wrong apikey or Bearer
 * header, or an admin_ call without the secret s3cret, and 404 for a name with no reply. Every
 * request must carry a JSON body for the dispatcher to parse.
 */
package com.valrador.iptv.data

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** DeviceMonitor and RemoteControl against a local owner backend. */
class OwnerBackendTest {
    private val server = MockWebServer()
    /** Replies by RPC name; a wrong key, or a wrong admin secret, gets 401. */
    private val replies = mutableMapOf<String, String>()
    /**
     * The last body each RPC received, so tests can check what the client sent.
     */
    private val bodies = mutableMapOf<String, JSONObject>()
    /**
     * Saved at construction so `tearDown` can restore the configuration other tests expect.
     */
    private val saved = SupabaseConfig.url to SupabaseConfig.key

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val name = request.path!!.removePrefix("/rest/v1/rpc/")
                val body = JSONObject(request.body.readUtf8())
                bodies[name] = body
                if (request.method != "POST" || request.getHeader("apikey") != "k" ||
                    request.getHeader("Authorization") != "Bearer k" ||
                    (name.startsWith("admin_") && body.optString("p_secret") != "s3cret"))
                    return MockResponse().setResponseCode(401)
                return replies[name]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The client appends rest/v1/rpc/<name> to this base url.
        SupabaseConfig.url = server.url("/").toString()
        SupabaseConfig.key = "k"
    }

    @After fun tearDown() {
        SupabaseConfig.url = saved.first
        SupabaseConfig.key = saved.second
        server.shutdown()
    }

    @Test fun pingReportsTheBlockedFlag() = runBlocking {
        replies["heartbeat"] = "true"
        assertEquals(true, DeviceMonitor.ping("DEV", null, "5", "android"))
        // A null code hash is sent as an empty string, and all four parameters are sent.
        assertEquals("""{"p_device_id":"DEV","p_code_hash":"","p_version":"5","p_platform":"android"}""",
            bodies["heartbeat"].toString())
        // Whitespace around the boolean reply is tolerated.
        replies["heartbeat"] = " false\n"
        assertEquals(false, DeviceMonitor.ping("DEV", "h", "5", "android"))
        SupabaseConfig.key = "wrong"
        // The 401 caused by the wrong key gives null rather than false, so callers can tell a
        // failed call from an unblocked device.
        assertNull(DeviceMonitor.ping("DEV", "h", "5", "android"))
    }

    @Test fun licenceCallsReportTheRefusal() = runBlocking {
        replies["activate"] = """{"ok":false,"reason":"expired"}"""
        // A refusal keeps its reason, and the two remaining fields are null. A playlist refusal
        // gives null, while a trial of 0 days is read as 0 and not as failure.
        assertEquals(ActivateResult(false, "expired", null, null), DeviceMonitor.activate("h", "DEV"))
        replies["get_playlist"] = """{"ok":false}"""
        assertNull(DeviceMonitor.getPlaylist("h", "DEV"))
        replies["trial_days_left"] = "0"
        assertEquals(0, DeviceMonitor.trialDaysLeft("DEV"))
    }

    @Test fun contactPrefersWhatsappThenWebThenTelegram() = runBlocking {
        replies["get_contact"] = """{"whatsapp":"+20 100-123","web":"https://w","telegram":"@t"}"""
        // Non-digits are stripped from the WhatsApp number, so "+20 100-123" becomes 20100123 in a
        // wa.me link. A blank WhatsApp falls through to web, then to Telegram with the @ removed.
        // With none present the result is null.
        assertEquals("https://wa.me/20100123", DeviceMonitor.getContact())
        replies["get_contact"] = """{"whatsapp":" ","web":"https://w","telegram":"@t"}"""
        assertEquals("https://w", DeviceMonitor.getContact())
        replies["get_contact"] = """{"telegram":"@t"}"""
        assertEquals("https://t.me/t", DeviceMonitor.getContact())
        replies["get_contact"] = "{}"
        assertNull(DeviceMonitor.getContact())
    }

    @Test fun adminListsAndBlocksDevicesOnlyWithTheSecret() = runBlocking {
        replies["admin_devices"] = """[{"device_id":"D1","code_hash":null,"app_version":"5","platform":"tv",
            "blocked":true,"first_epoch":10,"last_epoch":20}, 3]"""
        replies["admin_block"] = "true"
        // The JSON null code_hash becomes "" and the non-object element 3 is skipped.
        assertEquals(listOf(Device("D1", "", "5", "tv", true, 10, 20)), DeviceMonitor.listDevices("s3cret"))
        assertTrue(DeviceMonitor.setBlocked("s3cret", "D1", false))
        // The block flag is sent as a JSON boolean, not a string.
        assertEquals(false, bodies["admin_block"]!!.get("p_blocked"))
        // With the wrong secret the server answers 401, so listing gives null and blocking gives
        // false.
        assertNull(DeviceMonitor.listDevices("guess"))
        assertFalse(DeviceMonitor.setBlocked("guess", "D1", true))
    }

    @Test fun controlRecordIsReadWithDefaults() = runBlocking {
        replies["get_control"] = """{"enabled":false,"message":"Hi","message_id":4,"min_version":6,"require_code":true,
            "brand_name":"B","brand_accent":"#102030","brand_live":"#FF0000,#00FF00","contact":null}"""
        // The six-digit accent #102030 becomes opaque 0xFF102030, the null contact becomes "", and
        // `brand_live` is kept as its raw text.
        assertEquals(Control(false, "Hi", 4, -1, 6, true, "", "", "B", "", 0xFF102030L, "#FF0000,#00FF00"),
            RemoteControl.fetch())
        replies["get_control"] = "{}"
        // An empty record still gives a `Control`: `enabled` defaults to true, text fields to "",
        // and numbers to 0 except the one field that defaults to -1.
        assertEquals(Control(true, "", 0, -1, 0, false, "", "", "", "", 0L, ""), RemoteControl.fetch())
    }

    @Test fun parseColorsReadsHexAndSkipsBadParts() {
        // Six hex digits get full alpha, eight keep their own alpha, and a 0x prefix and
        // surrounding spaces are accepted. "bad", the five-digit #12345 and the trailing empty
        // part are skipped.
        assertEquals(listOf(0xFFFF0000L, 0x80112233L, 0xFF00FF00L),
            RemoteControl.parseColors("#FF0000, 80112233 ,bad,#12345,0x00FF00,"))
    }

    @Test fun serverDownOrBackendOffGivesNothing() = runBlocking {
        // With the server gone, every call ends in null or false instead of throwing.
        server.shutdown()
        assertNull(DeviceMonitor.ping("DEV", null, "5", "android"))
        assertNull(DeviceMonitor.getContact())
        assertNull(DeviceMonitor.listDevices("s3cret"))
        assertFalse(DeviceMonitor.setBlocked("s3cret", "D1", true))
        assertNull(RemoteControl.fetch())
        // An empty url disables the backend, and `activate` then gives null.
        SupabaseConfig.url = ""
        assertFalse(SupabaseConfig.enabled)
        assertNull(DeviceMonitor.activate("h", "DEV"))
    }
}
