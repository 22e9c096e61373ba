/*
 * Access level with exactly two values, FREE and PREMIUM.
 */
package com.example.vpnservice.model

enum class AccessTier {
    FREE,
    PREMIUM,
}
