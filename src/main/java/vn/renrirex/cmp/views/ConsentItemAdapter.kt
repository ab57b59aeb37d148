/*
 * Shows a list of consent toggle items as switch rows in a RecyclerView. Each row shows the item's
 * name, with a "*" prefix for required items, in the text colour from RenrirexCMP.config. Required
 * items are forced on, dimmed and cannot be changed. Toggling a switch writes the new value into
 * the item's granted field and calls onToggle with the item's code, so currentSnapshot reflects
 * every change made so far.
 */
package vn.renrirex.cmp.views

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import vn.renrirex.cmp.RenrirexCMP
import vn.renrirex.cmp.R
import vn.renrirex.cmp.extension.setCustomTrackTint
import vn.renrirex.cmp.extension.setThumbColor
import vn.renrirex.cmp.model.ui.ConsentToggleItem

internal class ConsentItemAdapter(
    private val dataset: List<ConsentToggleItem>,
    private val onToggle: (String, Boolean) -> Unit
) : RecyclerView.Adapter<ConsentItemAdapter.VH>() {

    /**
     * Rows are recycled, so bind resets every switch property on each call rather than relying on
     * the previous item's state.
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvName: TextView = view.findViewById(R.id.tv_consent_name)
        private val swGrant: SwitchCompat = view.findViewById(R.id.sw_granted)
        private val root: LinearLayout = view.findViewById(R.id.item_root)

        @SuppressLint("SetTextI18n")
        fun bind(item: ConsentToggleItem) {
            // For example, a required item named "Analytics" shows as "*Analytics".
            tvName.text = "${if (item.required) "*" else ""}${item.displayName}"
            val txtColor = RenrirexCMP.config.txtColor
            // Color.parseColor throws IllegalArgumentException when txtColor is not a colour
            // string it can parse.
            tvName.setTextColor(Color.parseColor(txtColor))

            swGrant.alpha = if (item.required) 0.2f else 1f
            // Detach the last item's listener first, so setting the check below can't write to it.
            swGrant.setOnCheckedChangeListener(null)
            swGrant.isChecked = if (item.required) true else item.granted
            swGrant.isEnabled = !item.required
            swGrant.isClickable = !item.required
            swGrant.isFocusable = !item.required

            // This skips the toggle animation, so a recycled row shows the new item's state at
            // once.
            swGrant.jumpDrawablesToCurrentState()
            swGrant.setCustomTrackTint(swGrant.isChecked)
            swGrant.setThumbColor(swGrant.isChecked)

            swGrant.setOnCheckedChangeListener { _, isChecked ->
                swGrant.setCustomTrackTint(isChecked)
                swGrant.setThumbColor(isChecked)
                // This changes the shared dataset item, which currentSnapshot later reads.
                item.granted = isChecked
                onToggle(item.code, isChecked)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_consent_toggle, viewGroup, false)
        return VH(view)
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) =
        viewHolder.bind(dataset[position])

    override fun getItemCount(): Int = dataset.size

    /** Current grant map keyed by consent code. */
    fun currentSnapshot(): Map<String, Boolean> =
        dataset.associate { it.code to it.granted }
}
