/*
 * Twelve optional transport settings, seven integers and five strings. Each defaults to null, so
 * callers set only the values they have, and being a data class it gains value equality and copy.
 */
package com.example.vpnservice.model

data class AmneziaTransportSettings(
    val jc: Int? = null,
    val jMin: Int? = null,
    val jMax: Int? = null,
    val s1: Int? = null,
    val s2: Int? = null,
    val s3: Int? = null,
    val s4: Int? = null,
    val h1: String? = null,
    val h2: String? = null,
    val h3: String? = null,
    val h4: String? = null,
    val i1: String? = null,
)
