/*
 * Names the two kinds of whitelist rule value: domain suffix or CIDR range.
 */
package com.example.vpnservice.model

enum class WhitelistRuleType {
    DOMAIN_SUFFIX,
    CIDR
}
