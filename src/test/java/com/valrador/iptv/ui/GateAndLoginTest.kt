/*
 * Tests the startup gate and login: logging in with good and bad passwords, saved and last
 * accounts, and the owner backend. ownerCfg.control sets the owner record, and useOwner points the
 * app at ownerStub. The tests cover an unreachable backend, a required activation code, a disabled
 * app, and a control record that sets the brand, theme and a one-time message.
 */
package com.valrador.iptv.ui

import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.SupabaseConfig
import com.valrador.iptv.ui.theme.themeIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.net.ServerSocket

class GateAndLoginTest : UiTest() {
    @get:Rule val ownerStub = ownerStub()

    /**
     * Fills the server URL, user name and password on the login screen, then taps the login
     * button.
     */
    private fun login(pass: String) {
        start()
        type("رابط السيرفر", xtream.url)
        type("اسم المستخدم", "demo")
        type("كلمة المرور", pass)
        click("دخول")
    }

    @Test fun loginReachesHomeWithDaysLeft() {
        login("demo123")
        see("المستخدم: demo")
        // The stand-in's subscription ends in 90 days, so a little less than 90 are left.
        assertTrue(shown("(89 يوم)"))
        // A successful login saves exactly that account as a profile.
        assertEquals(demo, Session.store.profiles().single())
    }

    @Test fun wrongPasswordShowsFriendlyMessage() {
        login("nope")
        see("اسم المستخدم أو كلمة المرور غير صحيحة")
        // A refused login leaves no account in the session.
        assertEquals(null, Session.account)
    }

    @Test fun savedAccountIsDeletedOrLoggedInWithATap() {
        Session.store.saveProfile(demo)
        Session.store.saveProfile(Account("old", "http://127.0.0.1:9", "x", "y"))
        start()
        see("old")
        click("حذف")   // the newest saved account comes first
        assertEquals(listOf(demo), Session.store.profiles())
        click("demo")
        see("المستخدم: demo")
    }

    @Test fun unreachableOwnerBackendLetsTheUserIn() {
        // The socket is closed at once, so nothing listens on that port and the backend cannot be
        // reached.
        SupabaseConfig.url = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        SupabaseConfig.key = "stub-anon-key"
        start()
        see("تسجيل الدخول")
        pump(1000)
        // After 1 s the login screen is still shown; the failed backend does not block entry.
        assertTrue(shown("تسجيل الدخول"))
    }

    @Test fun lastAccountSignsInAgainThroughSplash() {
        Session.store.setLast(demo)
        start()
        see("المستخدم: demo")
        assertEquals(demo, Session.account)
    }

    @Test fun requiredCodeIsAskedForAndRefusedByTheLicenceServer() {
        ownerCfg.control("require_code" to true)
        useOwner(ownerStub)
        start()
        type("كود التفعيل", "abc1")
        // The typed code is shown in upper case.
        see("ABC1")
        click("تفعيل")
        see("الكود غير صحيح.")
        assertTrue(shown("تواصل معنا للحصول على كود") && shown(Session.store.deviceId))
        // A refused code stores no activation and shows the device id to send.
        assertEquals(null, Session.store.activatedHash)
    }

    @Test fun disabledAppShowsBlockScreen() {
        // With an empty message, the block screen uses its default text.
        ownerCfg.control("enabled" to false, "message" to "")
        useOwner(ownerStub)
        start()
        see("التطبيق متوقف حاليًا من قبل المالك.")
        assertFalse(shown("تسجيل الدخول"))
    }

    @Test fun controlRecordAppliesBrandThemeAndMessageOnce() {
        ownerCfg.control("brand_name" to "STUB TV", "force_theme" to 0, "message" to "Hello from the owner", "message_id" to 7)
        useOwner(ownerStub)
        start()
        see("رسالة من المالك")
        assertTrue(shown("Hello from the owner"))
        assertEquals("STUB TV", Brand.name)
        // The forced theme is applied and also saved in the store.
        assertEquals(0, themeIndex)
        assertEquals(0, Session.store.themeIndex)
        click("حسنًا")
        assertFalse(shown("رسالة من المالك"))
        // After the message is dismissed, a new start does not show it again.
        start()
        see("تسجيل الدخول")
        pump(1500)
        assertFalse(shown("رسالة من المالك"))
    }
}
