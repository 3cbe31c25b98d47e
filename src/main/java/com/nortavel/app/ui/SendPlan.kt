package com.nortavel.app.ui

/** A send decomposed for confirmation: where, what program, how much, and the checks to show. */
internal class SendPlan(
    val to: String,
    val program: ByteArray,
    val amount: Long,
    val firstTime: Boolean,
    val lookalike: String?,
)
