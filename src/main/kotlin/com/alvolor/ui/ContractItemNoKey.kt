/*
 * Key function that returns null for any item, so no explicit key.
 */
package com.alvolor.ui

object ContractItemNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
