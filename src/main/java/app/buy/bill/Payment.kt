/*
 * Describes one payment line sent under "pays", with a mutable fee, and compares payments by id
 * alone.
 */
package app.buy.bill

class Payment(
        val id: Int,
        val typeName: String,
        var fee: Double,
        val limit: Double = 0.0) {
    override fun equals(other: Any?): Boolean {
        return other != null && (other as Payment).id === this.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "Pay(id=$id, typeName=${typeName}, fee=$fee, limit=$limit)"
    }
}
