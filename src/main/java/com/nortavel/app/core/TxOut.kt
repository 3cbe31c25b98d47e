/*
 * One transaction output: an amount of SOQ in shors and the script that locks it. A zero-value
 * output carries data (an OP_RETURN script) rather than coins.
 */
package com.nortavel.app.core

/** An output to create: [value] shors locked by [script]. */
class TxOut(val value: Long, val script: ByteArray)
