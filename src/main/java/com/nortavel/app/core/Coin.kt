/*
 * Identifies one transaction output by txid and vout, with its value.
 */
package com.nortavel.app.core

data class Coin(val txid: String, val vout: Int, val value: Long)
