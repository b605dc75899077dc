/*
 * Keeps shared composable lambdas as single objects, so components reuse one instance instead of
 * building a new one on each composition: an empty row content, a back-arrow icon and a retry
 * label.
 */
package com.valrador.iptv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * محتويات ثابتة مشتركة لمكوّنات الواجهة: محتوى فارغ، أيقونة الرجوع، ونص إعادة المحاولة.
 */
object ComposableSingletonsComponents {
  /**
   * Empty RowScope content, for slots that must be filled but show nothing.
   */
  internal val emptyActions: @Composable RowScope.() -> Unit = {
  }
  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and accessibility services read its
   * description.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "رجوع",
    )
  }
  /**
   * Row-scoped, so it fits a button's content slot.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      "إعادة المحاولة",
    )
  }
}
