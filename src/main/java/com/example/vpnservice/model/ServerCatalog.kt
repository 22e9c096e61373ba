/*
 * Pairs one access tier with a list of server nodes.
 */
package com.example.vpnservice.model

data class ServerCatalog(
    val accessTier: AccessTier,
    val servers: List<ServerNode>
)
