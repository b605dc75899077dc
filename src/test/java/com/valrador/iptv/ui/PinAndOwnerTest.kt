/*
 * Drives the running app through its settings: the account counter, a theme change, logging out,
 * setting a PIN and unlocking with it, and blocking this device from the owner panel. Each test
 * logs in first so MainActivity opens on Home, then calls start(). A second start() closes and
 * relaunches the activity, which the tests treat as the app's next start.
 */
package com.valrador.iptv.ui

import com.valrador.iptv.data.Session
import com.valrador.iptv.ui.theme.themeIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test

class PinAndOwnerTest : UiTest() {
    /**
     * Starts the owner server for every test, but only the blocking test points SupabaseConfig at
     * it through useOwner; the others keep the cleared config from cleanState.
     */
    @get:Rule val ownerStub = ownerStub()

    /**
     * Clicks the key labelled with each digit in turn, so "1234" makes four clicks.
     */
    private fun pin(digits: String) = digits.forEach { click(it.toString()) }

    @Test fun settingsShowTheAccountChangeTheThemeAndLogOut() {
        loggedIn()
        start()
        click("الإعدادات")
        see("0 / 2")
        click("الياقوت")
        // The pick must reach both the live theme index and the store, which cleanState resets to
        // 3 before each test.
        assertEquals(5, themeIndex)
        assertEquals(5, Session.store.themeIndex)
        click("خروج")
        see("تسجيل الدخول")
        assertEquals(null, Session.account)
        assertEquals(null, Session.store.last)
    }

    @Test fun setPinThenTheLockAsksForItAndRefusesAWrongOne() {
        loggedIn()
        start()
        click("الإعدادات")
        click("تعيين رمز")
        see("رمز حماية جديد")
        pin("1234")
        see("تأكيد الرمز")
        pin("1234")
        see("تغيير الرمز")
        assertEquals("1234", Session.store.pin)
        Session.unlocked = false   // the app's next start is a new process
        start()
        see("أدخل رمز الحماية للمتابعة")
        // A wrong PIN keeps the lock up, so the account line must stay hidden until "1234" is
        // entered.
        pin("0000")
        see("الرمز غير صحيح")
        assertFalse(shown("المستخدم: demo"))
        pin("1234")
        see("المستخدم: demo")
    }

    @Test fun ownerBlocksThisDeviceWhichIsBlockedAtItsNextStart() {
        ownerCfg.control("message" to "")
        useOwner(ownerStub)
        loggedIn()
        start()
        click("الإعدادات")
        click("لوحة المالك")
        // A wrong owner secret must make the listing fail before the right one lists this device
        // by its stored id.
        type("الرمز السري للمالك", "wrong")
        click("عرض الأجهزة")
        see("تعذّر جلب الأجهزة")
        type("الرمز السري للمالك", "owner-secret")
        click("عرض الأجهزة")
        see(Session.store.deviceId)
        assertFalse(shown("موقوف"))
        click("إيقاف")
        see("موقوف")
        // The block is checked again when the activity relaunches.
        start()
        see("تم إيقاف هذا الجهاز من قبل المالك.")
    }
}
