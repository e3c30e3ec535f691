/*
 * Declares two operations on a command: execute it, reporting a Boolean result, and acknowledge it
 * with a receipt state.
 */
package com.zalvato.threeendapp.core

interface ThreeEndSu3ExecutionPort {
    fun execute(command: ThreeEndSu3CommandAdapter.Command): Boolean
    fun acknowledge(
        command: ThreeEndSu3CommandAdapter.Command,
        state: ThreeEndSu3CommandAdapter.ReceiptState,
    )
}
