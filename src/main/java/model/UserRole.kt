package model

/** The roles of a shop's users, by the role id the server keeps (users.role). */
enum class UserRole(val value: Int) {
    Boss(1),
    Employee(2),
    Member(3),
    Cashier(4);

    fun id(): Int = value
}
