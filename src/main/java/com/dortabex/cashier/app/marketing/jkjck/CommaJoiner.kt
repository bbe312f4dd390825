package com.dortabex.cashier.app.marketing.jkjck

/**
 * Maps every element to ",", ignoring its value.
 */
internal object CommaJoiner : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence {
        return ","
    }
}
