package com.zalvato.threeendapp.core

import android.util.Log

/**
 * ledger supersede 决策（纯函数 + 可观察 log）。
 *
 * 状态与决策：
 * | 原状态      | 决策                 |
 * |-------------|----------------------|
 * | scheduled   | DROP_UNDELIVERED     |
 * | blocked     | DROP_UNDELIVERED     |
 * | delivering  | TOMBSTONE_DELIVERED  |
 * | 其他        | REJECT               |
 *
 * **log 纪律**：用 prefix + state + outcome + 末 16 位 event 后缀 + 末 12 位 tx 后缀。
 */
object ThreeEndLedgerSupersedePolicy {

    /** 决策结果枚举——便于测试断言。 */
    enum class Outcome {
        /** 单条 tombstone：标记为 delivered。 */
        TOMBSTONE_DELIVERED,

        /** 未送达的触发直接下线。 */
        DROP_UNDELIVERED,

        /** 不允许走 supersede。 */
        REJECT,
    }

    /**
     * 根据状态字面描述决策。**不**触达数据库——纯函数。
     *
     *  - `"scheduled"` / `"blocked"` → DROP_UNDELIVERED
     *  - `"delivering"` → TOMBSTONE_DELIVERED
     *  - 其他 → REJECT
     */
    fun decide(state: String): Outcome = when (state) {
        "scheduled", "blocked" -> Outcome.DROP_UNDELIVERED
        "delivering" -> Outcome.TOMBSTONE_DELIVERED
        "delivered", "canceled" -> Outcome.REJECT
        else -> Outcome.REJECT
    }

    /**
     * 可观察 log：任何异常都被吞掉，不影响调用方。
     */
    fun log(state: String, eventId: String, transactionId: String) {
        // Any exception, including one from Log.w in local JVM tests, is swallowed so logging
        // never reaches the caller.
        runCatching {
            // Recomputing via decide keeps the logged outcome equal to the decision; for example
            // "delivered" logs REJECT.
            val outcome = decide(state)
            // takeLast keeps the last 16 and 12 characters; shorter ids are logged whole.
            Log.w(
                "ThreeEndReminder",
                "ledger_superseded_by_new_series state=$state event=${eventId.takeLast(16)} outcome=$outcome tx=${transactionId.takeLast(12)}",
            )
        }
    }
}
