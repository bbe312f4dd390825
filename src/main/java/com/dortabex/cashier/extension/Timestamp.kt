package com.dortabex.cashier.extension

import java.util.Date

/**
 * Unix time in seconds, as the report requests send a moment ("at", "start", "end").
 */
fun Date.toTimestamp(): Long = time / 1000
