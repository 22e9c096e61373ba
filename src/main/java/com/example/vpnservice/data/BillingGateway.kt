package com.example.vpnservice.data

/**
 * Launches the monthly subscription purchase flow.
 * @return purchase token, or null when no purchase was made.
 */
interface BillingGateway {
    /**
     * A null result means no purchase was made, so nothing should be validated.
     */
    suspend fun startMonthlySubscriptionPurchase(): String?
}
