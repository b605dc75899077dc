/*
 * PIN entry UI shared by an unlock screen and a two-step PIN setup screen. PinPad holds the typed
 * digits and the error text, draws one dot per digit and a 3x4 keypad, and hands a full entry to
 * onComplete. The callback returns null on success or a message to show, and the entry is cleared
 * either way. LockScreen checks input against the stored PIN, while SetPinScreen saves it only
 * after two matching entries; both mark the Session unlocked on success.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrador.iptv.data.Session
import com.valrador.iptv.ui.Brand
import com.valrador.iptv.ui.TvIcon
import com.valrador.iptv.ui.tvFocus
import com.valrador.iptv.ui.theme.Accent
import com.valrador.iptv.ui.theme.Danger
import com.valrador.iptv.ui.theme.Line
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Surface1
import com.valrador.iptv.ui.theme.TextMain
import kotlinx.coroutines.delay

/** Shared 4-digit keypad used by both lock and set-PIN flows. */
@Composable
fun PinPad(title: String, subtitle: String, length: Int = 4, onComplete: (String) -> String?) {
    // Digits typed so far. It never exceeds length because the digit branch below refuses input
    // once the entry is full.
    var entry by remember { mutableStateOf("") }
    // Message from the last failed onComplete. The next key press clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var shake by remember { mutableIntStateOf(0) }

    // Keyed on entry, so it reruns on every keystroke and acts only when the entry is full. A new
    // keystroke such as backspace cancels a pending run, so deleting within the 80 ms window
    // aborts the submission.
    LaunchedEffect(entry) {
        if (entry.length == length) {
            // The short pause lets the last dot render filled before the result is handled.
            delay(80)
            val err = onComplete(entry)
            if (err != null) { error = err; shake++ }
            // Cleared on success and failure alike. The resulting empty entry restarts the effect,
            // which then does nothing.
            entry = ""
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TvIcon(Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = Muted)
        Spacer(Modifier.height(24.dp))

        // Dots
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // A dot is filled for each typed digit: with entry "12" and length 4, dots 0 and 1 are
            // filled and dots 2 and 3 are outlined.
            repeat(length) { i ->
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .then(
                            if (i < entry.length) Modifier.background(Accent)
                            else Modifier.border(1.dp, Line, CircleShape)
                        ),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // A single space when there is no error keeps this line's height, so the keypad does not
        // shift when a message appears or disappears.
        Text(error ?: " ", color = Danger, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(18.dp))

        // Keypad grid: 3 cols x 4 rows
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫"))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { key ->
                        Key(key) {
                            // Any key press dismisses the previous error.
                            error = null
                            // Backspace on an empty entry does nothing, and digits past length are
                            // dropped.
                            when (key) {
                                "" -> Unit
                                "⌫" -> if (entry.isNotEmpty()) entry = entry.dropLast(1)
                                else -> if (entry.length < length) entry += key
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Key(s: String, onClick: () -> Unit) {
    // The blank bottom-left cell is a non-clickable spacer of the same 72 dp, which keeps 0 and
    // backspace in their columns.
    if (s.isEmpty()) { Spacer(Modifier.size(72.dp)); return }
    Box(
        Modifier
            .size(72.dp)
            .tvFocus(CircleShape)
            .clip(CircleShape)
            .background(Surface1)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(s, color = TextMain,
            fontSize = if (s == "⌫") 28.sp else 26.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    val store = Session.store
    // A match sets Session.unlocked before calling onUnlocked and returns null, so no error shows.
    // A mismatch returns the message that PinPad displays.
    PinPad(
        title = Brand.name,
        subtitle = "أدخل رمز الحماية للمتابعة",
        onComplete = { entered ->
            if (entered == store.pin) { Session.unlocked = true; onUnlocked(); null }
            else "الرمز غير صحيح"
        },
    )
}

/**
 * Set the 4-digit parental PIN. Flow: type new PIN, then type it
 * again to confirm; on match the PIN is saved to the store and [onDone]
 * fires.
 */
@Composable
fun SetPinScreen(onDone: () -> Unit) {
    val store = Session.store
    // PIN from the first pass. Null means the entry step, and it also picks the title and subtitle
    // below.
    var first by remember { mutableStateOf<String?>(null) }
    val title = if (first == null) "رمز حماية جديد" else "تأكيد الرمز"
    val sub = if (first == null) "أدخل 4 أرقام" else "أعد إدخال نفس الرمز"
    // Typing 1234 stores it in first and switches to the confirm prompt. Typing 1234 again saves
    // it to store.pin, unlocks the Session and calls onDone. Typing 1243 instead resets first to
    // null, so the flow restarts at the entry step with an error shown.
    PinPad(
        title = title,
        subtitle = sub,
        onComplete = { entered ->
            if (first == null) { first = entered; null }
            else if (entered == first) { store.pin = entered; Session.unlocked = true; onDone(); null }
            else { first = null; "الرمزان غير متطابقين، حاول مجددًا" }
        },
    )
}
