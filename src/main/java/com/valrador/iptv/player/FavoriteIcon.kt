/*
 * Draws the favorite icon, which is filled and gold when activity.isFav() is true and outlined and
 * white when it is false.
 */
package com.valrador.iptv.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.valrador.iptv.ui.theme.Gold

class FavoriteIcon(private val activity: PlayerActivity) {
    @Composable
    operator fun invoke() {
        // The content description stays the same whichever state is shown, and only the shape and
        // tint change.
        Icon(
            imageVector = if (activity.isFav()) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = "مفضلة",
            tint = if (activity.isFav()) Gold else Color.White
        )
    }
}
