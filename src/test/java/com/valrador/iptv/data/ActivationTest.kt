/*
 * Checks `Activation` in three areas: how a code is hashed, how the codes file is read into
 * entries, and how a code hash and a device are judged against those entries. `setUp` points the
 * `iptv.codes.url` system property at a loopback mock server and `tearDown` restores it. The
 * server answers from the mutable `reply`, so each test sets `reply` before each fetch it makes.
 */
package com.valrador.iptv.data

import com.valrador.iptv.data.Activation.Entry
import com.valrador.iptv.data.Activation.Result
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class ActivationTest {
    private val server = MockWebServer()
    private var reply = MockResponse()
    /**
     * Read when the class is constructed, before `setUp` overwrites the property, so `tearDown`
     * can put back the prior value or its absence.
     */
    private val saved = System.getProperty("iptv.codes.url")

    @Before fun setUp() {
        // `reply` is read on every request, so a test can swap it between calls. Any path other
        // than `/codes.json` gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/codes.json") reply else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("iptv.codes.url", server.url("/codes.json").toString())
    }

    @After fun tearDown() {
        // `System.setProperty` rejects a null value, so a property that was absent before must be
        // cleared instead.
        if (saved == null) System.clearProperty("iptv.codes.url") else System.setProperty("iptv.codes.url", saved)
        server.shutdown()
    }

    /**
     * A yyyy-MM-dd date shifted by whole days from now in the default time zone; `day(-1)` is
     * yesterday and `day(0)` is today.
     */
    private fun day(offset: Int) =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    @Test fun hashNormalisesTheCodeToUppercaseTrimmedSha256Hex() {
        // " abc\n" is trimmed and uppercased to "ABC" before hashing, and the digest is written as
        // lowercase hex.
        assertEquals("b5d4045c3f466fa91fe2cc6abe79232a1a57cdf104f7a26e716e0a1e2789df78", Activation.hash(" abc\n"))
    }

    @Test fun fetchEntriesReadsObjectAndBareEntries() = runBlocking {
        // Hashes are trimmed and lowercased, expiry dates are trimmed, and device ids are
        // uppercased with blank ones dropped. A bare string becomes an entry with no expiry and no
        // devices. Null, a blank hash and a missing hash are skipped.
        reply = MockResponse().setBody("""{"codes":[{"hash":" ABCD ","exp":" 2099-01-01","devices":["dev1"," "]},
            "EF01",null,{"hash":""},{"exp":"2099-01-01"}]}""")
        assertEquals(listOf(Entry("abcd", "2099-01-01", listOf("DEV1")), Entry("ef01", "", emptyList())),
            Activation.fetchEntries())
        // The fetch must ask caches not to serve a stale codes file.
        assertEquals("no-cache", server.takeRequest().getHeader("Cache-Control"))
    }

    @Test fun fetchEntriesGivesNullOnFailureButEmptyForNoCodes() = runBlocking {
        // An object without `codes` means no codes and gives an empty list. A 503 status gives
        // null even with a valid body, and so does a body that is not JSON.
        reply = MockResponse().setBody("{}")
        assertEquals(emptyList<Entry>(), Activation.fetchEntries())
        reply = MockResponse().setBody("""{"codes":[]}""").setResponseCode(503)
        assertNull(Activation.fetchEntries())
        reply = MockResponse().setBody("<html>")
        assertNull(Activation.fetchEntries())
    }

    @Test fun evaluateKeepsCodesValidThroughTheirExpiryDay() {
        val h = Activation.hash("code")
        // The expiry day itself still counts, so today is valid and yesterday is expired. A date
        // that cannot be parsed is treated as no expiry.
        assertEquals(Result.VALID, Activation.evaluate(listOf(Entry(h, day(0), emptyList())), h, "D"))
        assertEquals(Result.EXPIRED, Activation.evaluate(listOf(Entry(h, day(-1), emptyList())), h, "D"))
        assertEquals(Result.VALID, Activation.evaluate(listOf(Entry(h, "someday", emptyList())), h, "D"))
    }

    @Test fun evaluateLocksToListedDevicesAfterTheExpiryCheck() {
        val h = Activation.hash("code")
        // Device matching ignores case, so "ab12" matches "AB12", while an unlisted device gets
        // `DEVICE_BLOCKED`.
        val locked = Entry(h, "", listOf("AB12"))
        assertEquals(Result.VALID, Activation.evaluate(listOf(locked), h, "ab12"))
        assertEquals(Result.DEVICE_BLOCKED, Activation.evaluate(listOf(locked), h, "CD34"))
        // Expiry is checked first, so an expired entry reports `EXPIRED` even for a device that is
        // not listed.
        assertEquals(Result.EXPIRED, Activation.evaluate(listOf(locked.copy(exp = day(-2))), h, "CD34"))
    }

    @Test fun evaluateUsesTheFirstMatchingEntryOrSaysInvalid() {
        val h = Activation.hash("code")
        // The first entry with a matching hash decides the result, so the expired entry wins over
        // the later unlimited one. A hash that matches no entry gives `INVALID`.
        val entries = listOf(Entry("other", "", emptyList()), Entry(h, day(-1), emptyList()), Entry(h, "", emptyList()))
        assertEquals(Result.EXPIRED, Activation.evaluate(entries, h, "D"))
        assertEquals(Result.INVALID, Activation.evaluate(entries, Activation.hash("nope"), "D"))
    }
}
