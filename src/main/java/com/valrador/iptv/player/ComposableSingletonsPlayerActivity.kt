/*
 * Holds the fixed button contents for the player screen as top-level composable values, so each is
 * created once and reused on every recomposition. The RowScope receivers fit Material 3
 * Button-style content slots, and the plain lambdas hold icons for icon-button slots. None of them
 * reads state, so what they draw never changes.
 */
package com.valrador.iptv.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.valrador.iptv.ui.theme.Accent
import com.valrador.iptv.ui.theme.Gold
import com.valrador.iptv.ui.theme.Muted

/**
 * Bold gold text sets this action apart from the plain white labels below.
 */
internal val skipIntroLabel: @Composable RowScope.() -> Unit = { Text("⏭ تخطي المقدمة", color = Gold, fontWeight = FontWeight.Bold) }

/**
 * The auto-mirrored arrow flips under a right-to-left layout, matching the Arabic labels.
 */
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = Color.White) }

internal val backToLiveLabel: @Composable RowScope.() -> Unit = { Text("● مباشر", color = Gold, fontWeight = FontWeight.Bold) }

internal val guideLabel: @Composable RowScope.() -> Unit = { Text("دليل", color = Color.White) }

/**
 * The second argument is the content description read by accessibility services.
 */
internal val previousChannelIcon: @Composable () -> Unit = { Icon(Icons.Filled.KeyboardArrowUp, "القناة السابقة", tint = Color.White) }

internal val nextChannelIcon: @Composable () -> Unit = { Icon(Icons.Filled.KeyboardArrowDown, "القناة التالية", tint = Color.White) }

internal val nextEpisodeLabel: @Composable RowScope.() -> Unit = { Text("الحلقة التالية", color = Color.White) }

internal val tracksLabel: @Composable RowScope.() -> Unit = { Text("صوت/ترجمة", color = Color.White) }

internal val settingsLabel: @Composable RowScope.() -> Unit = { Text("⚙", color = Color.White) }

/**
 * Only this label uses the accent colour.
 */
internal val markIntroEndLabel: @Composable RowScope.() -> Unit = { Text("📍 المقدمة تنتهي هنا", color = Accent) }

internal val clearIntroLabel: @Composable RowScope.() -> Unit = { Text("مسح", color = Muted) }

/**
 * The three sheets' close labels draw identical text but stay separate values.
 */
internal val closeGuideLabel: @Composable RowScope.() -> Unit = { Text("إغلاق", color = Color.White) }

internal val noSubtitlesLabel: @Composable RowScope.() -> Unit = { Text("بدون ترجمة", color = Color.White) }

internal val closeTracksLabel: @Composable RowScope.() -> Unit = { Text("إغلاق", color = Color.White) }

internal val closeSettingsLabel: @Composable RowScope.() -> Unit = { Text("إغلاق", color = Color.White) }
