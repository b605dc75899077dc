/*
 * Holds process-wide app state: the connected account and its user info, either an Xtream client
 * or a loaded M3U playlist, and UI selection and playback fields. init must run before connect or
 * logout, because both use the lateinit store. connect fills one mode's fields, clears the
 * other's, and records the account as last used. logout clears them all.
 */
package com.valrador.iptv.data

import android.content.Context

/**
 * In-memory session.
 * It holds: the active API/playlist, a "selected" item,
 * the current playback queue, and a few toggles.
 */
object Session {

    /**
     * Non-null only in Xtream mode; connecting an M3U account sets it back to null.
     */
    var api: XtreamApi? = null
        private set
    var account: Account? = null
        private set
    var userInfo: UserInfo? = null
        private set

    // M3U mode state
    var m3u: Boolean = false
        private set
    var m3uChannels: List<Media> = emptyList()
        private set
    var m3uCats: List<Category> = emptyList()
        private set

    /** Currently selected item. */
    var selected: Media? = null

    /** Index of the current season. */
    var seasonIdx: Int = 0

    /** Playback queue. */
    var queue: List<Media> = emptyList()

    /** Whether the lock has been opened this session. */
    var unlocked: Boolean = false
    var adultUnlocked: Boolean = false

    /** Trial days left and support contact info; null when unknown. */
    var trialDaysLeft: Int? = null
    var supportEmail: String? = null
    var contactUrl: String? = null

    var seriesKey: String? = null
    var archiveReq: ArchiveReq? = null

    /**
     * Checks isInitialized first so that reading this before init does not throw.
     */
    fun isCodeUser(): Boolean = ::store.isInitialized && store.activatedHash != null

    /** Persistent storage, set up by [init]. */
    lateinit var store: Store
        private set

    fun init(ctx: Context) {
        // Repeated calls keep the first store.
        if (!::store.isInitialized) store = Store(ctx.applicationContext)
    }

    suspend fun connect(acc: Account, save: Boolean): UserInfo {
        return if (acc.isM3u) {
            // The playlist loads before any field changes, so if loading throws, the earlier
            // session state is left intact.
            val pl = M3uSource.load(acc.url)
            m3u = true
            m3uChannels = pl.channels
            m3uCats = pl.categories
            api = null
            account = acc
            // M3U has no login step, so user info is built from the account label with status
            // "Active".
            userInfo = UserInfo(acc.label, "Active", null, "", "")
            store.setLast(acc)
            if (save) store.saveProfile(acc)
            userInfo!!
        } else {
            val a = XtreamApi(acc)
            // Login runs before any field changes, so a failed login leaves the earlier session in
            // place.
            val info = a.login()
            m3u = false
            m3uChannels = emptyList()
            m3uCats = emptyList()
            api = a
            account = acc
            userInfo = info
            store.setLast(acc)
            if (save) store.saveProfile(acc)
            info
        }
    }

    fun logout() {
        api = null; account = null; userInfo = null; m3u = false
        m3uChannels = emptyList(); m3uCats = emptyList()
        store.setLast(null)
    }
}
