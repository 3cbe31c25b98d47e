/*
 * Records one submission at a reference height, with optional txid, error and reward text.
 */
package com.nortavel.app.mining

data class Submission(val at: Long, val refHeight: Int, val txid: String?, val error: String?, val reward: String?)
