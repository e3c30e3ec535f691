package com.zalvato.threeendapp.core

internal val ThreeEndSu3CommandAdapter.ReceiptState.sequence: Long get() = when (this) {
    ThreeEndSu3CommandAdapter.ReceiptState.RECEIVED -> 1L
    ThreeEndSu3CommandAdapter.ReceiptState.RINGING -> 2L
    ThreeEndSu3CommandAdapter.ReceiptState.STOPPED,
    ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED -> 3L
}

internal val ThreeEndSu3CommandAdapter.ReceiptState.isTerminal: Boolean get() =
    this == ThreeEndSu3CommandAdapter.ReceiptState.STOPPED ||
        this == ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED
