/*
 * Holds the state of one consent toggle, with a mutable granted flag.
 */
package vn.renrirex.cmp.model.ui

data class ConsentToggleItem(
    val code: String,
    val displayName: String,
    val required: Boolean,
    var granted: Boolean
)
