package vn.renrirex.cmp.extension

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/**
 * Recursively applies the specified [action] to this [View] and all its descendant views
 * if it is a [ViewGroup].
 *
 * This function performs a depth-first traversal of the view hierarchy.
 * The [action] is first applied to the current [View], and then, if the view
 * is a [ViewGroup], it recursively traverses through all its child views.
 *
 * @param action A lambda function to execute on each view in the hierarchy.
 */
fun View.traverseViews(action: (View) -> Unit) {
    // The view gets the action before any child, so a parent is always handled before its
    // descendants.
    action(this)
    if (this is ViewGroup) {
        // Recursion adds one stack frame per nesting level of the hierarchy.
        for (child in children) {
            child.traverseViews(action)
        }
    }
}
