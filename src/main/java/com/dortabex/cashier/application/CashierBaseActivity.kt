package com.dortabex.cashier.application

/**
 * The base activity under the name the other version's screens extend.
 */
typealias CashierBaseActivity = BaseActivity
