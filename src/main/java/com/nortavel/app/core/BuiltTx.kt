package com.nortavel.app.core

/** A signed transaction with its cost. */
class BuiltTx(val rawHex: String, val txid: String, val fee: Long, val vsize: Int)
