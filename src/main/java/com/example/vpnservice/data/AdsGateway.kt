/*
 * Abstraction for showing a rewarded ad, reporting its outcome as a Boolean.
 */
package com.example.vpnservice.data

interface AdsGateway {
    suspend fun showRewardedAd(): Boolean
}
