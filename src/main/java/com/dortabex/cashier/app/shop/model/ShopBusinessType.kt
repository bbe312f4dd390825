/*
 * An enum lists shop business categories, each with an integer code used in JSON and a display
 * label. Helper keeps a selected subset: it loads the subset from a JSON array of codes, toggles
 * entries by their position in values(), and writes the subset back as codes or as comma-joined
 * labels. One index addresses the same type in getLabels, selectedFlags and setSelected.
 */
package com.dortabex.cashier.app.shop.model

import com.blankj.utilcode.util.LogUtils
import com.fenbenor.extension.forEach
import org.json.JSONArray

enum class ShopBusinessType(val raw: Int) {
    ShopBusinessTypeMeiFa(1),
    ShopBusinessTypeMeiRong(2),
    ShopBusinessTypeYangSheng(3),
    ShopBusinessTypeJianFei(4),
    ShopBusinessTypeMeiJia(5),
    ShopBusinessTypeZuLiao(6),
    ShopBusinessTypeYuJia(7),
    ShopBusinessTypeJianSheng(8),
    ShopBusinessTypeQiCheMeiRong(9),
    ShopBusinessTypeChongWuMeiRong(10),
    ShopBusinessTypeQiTa(11);

    /**
     * The label is chosen by raw; every constant has a case, so the else branch only completes the
     * when.
     */
    val label: String
        get() = when (this.raw) {
            1 -> "美发"
            2 -> "美容"
            3 -> "养生"
            4 -> "减肥瘦身"
            5 -> "美甲美睫"
            6 -> "足疗"
            7 -> "瑜伽"
            8 -> "健身"
            9 -> "汽车美容"
            10 -> "宠物美容"
            11 -> "其它"
            else -> ""
        }

    class Helper(str: String) {
        private var list: MutableList<ShopBusinessType> = mutableListOf()
        private val arr = values()

        init {
            setFromJson(str)
        }

        /**
         * One flag is given per type in declaration order. For example, a selection of code 2
         * gives false, true, then nine false.
         */
        val selectedFlags: BooleanArray
            get() = values().map { list.contains(it) }.toBooleanArray()

        /**
         * New codes are appended without clearing the list, and only Int elements are read.
         * Malformed text is logged and leaves the list unchanged.
         */
        fun setFromJson(str: String) {
            try {
                JSONArray(str).forEach {
                    if (it is Int) {
                        // An unknown code skips just this element.
                        list.add(findByRaw(it.toInt()) ?: return@forEach)
                    }
                }
            } catch (e: Exception) {
                LogUtils.d(str)
                e.printStackTrace()
            }
        }

        fun getLabels(): Array<String> {
            return arr.map { it.label }.toTypedArray()
        }

        /**
         * The index must lie in 0 until values().size. false removes every entry with that code by
         * rebuilding the list.
         */
        fun setSelected(index: Int, b: Boolean) {
            if (b) {
                list.add(arr[index])
            } else {
                list = list.filter { it.raw != arr[index].raw }.toMutableList()
            }
        }

        override fun toString(): String {
            var str = ""
            list.forEach { str += it.label + "," }
            // The trailing comma is dropped, so codes 1 and 6 give two labels joined by one comma,
            // and an empty selection gives "".
            return if (str.length > 1) str.dropLast(1) else str
        }

        val count: Int
            get() = list.size

        /**
         * Codes are written in selection order, for example [2,5]; if building the array throws,
         * the fallback is [1].
         */
        fun toJsonArray(): JSONArray {
            return try {
                JSONArray(list.map { it.raw })
            } catch (e: Exception) {
                e.printStackTrace()
                JSONArray("[1]")
            }
        }
    }

    companion object {
        /**
         * A linear scan returns null for any code no constant has.
         */
        fun findByRaw(raw: Int): ShopBusinessType? {
            for (t in values()) {
                if (t.raw == raw) return t
            }
            return null
        }
    }
}
