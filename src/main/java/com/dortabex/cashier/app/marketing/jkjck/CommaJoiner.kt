package com.dortabex.cashier.app.marketing.jkjck

/**
 * Keeps every element as it is: the card's title is its items joined by the joiner's ", ".
 */
internal object CommaJoiner : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence {
        return it
    }
}
