/*
 * Pairs a rule kind with its raw string value, keyed by id.
 */
package com.example.vpnservice.model

data class WhitelistRule(
    val id: String,
    val type: WhitelistRuleType,
    val value: String
)
