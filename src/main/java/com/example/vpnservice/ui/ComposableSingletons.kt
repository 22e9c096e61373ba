/*
 * Keeps constant composable lambdas as fields of one object, so callers pass the same instances
 * each time instead of creating new lambdas. Button labels take a RowScope receiver to fit a
 * button's content slot, and the banner takes a LazyItemScope receiver so it can serve as a lazy
 * list item.
 */
package com.example.vpnservice.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    /**
     * The brand text uses the theme's labelLarge style, but its color and weight override the
     * style to white and bold.
     */
    internal val brandLabel: @Composable () -> Unit = {
        Text(
            text = "BrightHarbor",
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }

    internal val refreshButtonText: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }

    internal val websiteButtonText: @Composable RowScope.() -> Unit = {
        Text("Перейти на сайт")
    }

    internal val promoCodeLabel: @Composable () -> Unit = {
        Text("Промокод Premium")
    }

    internal val websitePromoBannerItem: @Composable LazyItemScope.() -> Unit = {
        WebsitePromoBanner()
    }
}
