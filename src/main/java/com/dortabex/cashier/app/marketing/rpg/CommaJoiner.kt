package com.dortabex.cashier.app.marketing.rpg

// Renders every element as a comma, whatever its value.
object CommaJoiner : (String) -> CharSequence {
    /**
     * The element is ignored, so only the item count shows.
     */
    override fun invoke(p1: String): CharSequence = ","
}
