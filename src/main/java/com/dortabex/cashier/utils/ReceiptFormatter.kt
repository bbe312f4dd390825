package com.dortabex.cashier.utils

import java.util.LinkedList

/**
 * Lays out receipt text for the 58 mm Bluetooth printer (BluetoothPrinter). Lines are [width]
 * columns wide, the width of the printer's "_____" separators; characters outside ASCII (Chinese in
 * GB2312) take two columns.
 */
class ReceiptFormatter private constructor(private val width: Int = 29) {

    companion object {
        val instance = ReceiptFormatter()
    }

    /**
     * One line per pair: the key on the left, the value right-aligned. When both do not fit on one
     * line, the value goes right-aligned on the next line.
     */
    fun formatPairs(pairs: LinkedHashMap<String, String>): String {
        val sb = StringBuilder()
        for ((key, value) in pairs) {
            val k = key.trim()
            val v = value.trim()
            val gap = width - columns(k) - columns(v)
            if (gap >= 1) {
                sb.append(k).append(" ".repeat(gap)).append(v).append('\n')
            } else {
                wrap(k).forEach { sb.append(it).append('\n') }
                wrap(v).forEach { sb.append(" ".repeat(Math.max(0, width - columns(it)))).append(it).append('\n') }
            }
        }
        return sb.toString()
    }

    /**
     * Each list under its title (an empty title prints no title line), one entry per line; long
     * entries wrap onto indented continuation lines.
     */
    fun formatLists(lists: LinkedHashMap<String, LinkedList<String>>): String {
        val sb = StringBuilder()
        for ((title, lines) in lists) {
            if (title.isNotEmpty()) {
                val pad = Math.max(0, (width - columns(title)) / 2)
                sb.append(" ".repeat(pad)).append(title).append('\n')
            }
            for (line in lines) {
                val parts = wrap(line)
                parts.forEachIndexed { i, part ->
                    if (i > 0) sb.append("  ")
                    sb.append(part).append('\n')
                }
            }
        }
        return sb.toString()
    }

    /** Printed width of [s]: two columns for each non-ASCII character. */
    private fun columns(s: String): Int = s.fold(0) { n, c -> n + if (c.code < 0x80) 1 else 2 }

    /** Splits [s] into pieces of at most [width] columns (continuations at most width - 2). */
    private fun wrap(s: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var used = 0
        var limit = width
        for (c in s) {
            val w = if (c.code < 0x80) 1 else 2
            if (used + w > limit) {
                out.add(cur.toString())
                cur.setLength(0)
                used = 0
                limit = width - 2
            }
            cur.append(c)
            used += w
        }
        if (cur.isNotEmpty() || out.isEmpty()) out.add(cur.toString())
        return out
    }
}
