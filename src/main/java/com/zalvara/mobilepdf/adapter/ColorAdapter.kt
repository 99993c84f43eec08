/*
 * Shows a list of color ints as round swatches and keeps one selected position, drawn with a ring
 * in the primary color. A tap on a row goes through the selectedColor setter, which finds the
 * color's index, redraws the old and new rows and passes the color to onColorSelected. Selection
 * starts at position 0, and the callback fires only when the selection changes.
 */
package com.zalvara.mobilepdf.adapter

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalvara.mobilepdf.R

class ColorAdapter(
    private val colors: List<Int>,
    private val onColorSelected: (Int) -> Unit
) : RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {
    /**
     * Starts at 0, so the first color shows as selected before any tap. With an empty list, the
     * selectedColor getter throws.
     */
    private var selectedPosition: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_color, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val color = colors[position]
        val circle = GradientDrawable()
        circle.shape = GradientDrawable.OVAL
        circle.setColor(color)

        val primaryColor = ContextCompat.getColor(holder.itemView.context, R.color.primary_color)
        if (position == selectedPosition) {
            // An 8-pixel ring in the primary color marks the selected swatch. Every other swatch
            // gets stroke width 0, so a recycled view loses an old ring.
            circle.setStroke(8, primaryColor)
        } else {
            circle.setStroke(0, 0)
        }

        holder.colorCircle.background = circle
    }

    override fun getItemCount(): Int = colors.size

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorCircle: LinearLayout = itemView.findViewById(R.id.color_circle)
        init {
            itemView.setOnClickListener {
                selectedColor = colors[adapterPosition]
            }
        }
    }

    var selectedColor: Int
        get() = colors[selectedPosition]
        set(value) {
            // indexOf returns the first match. With duplicate colors, a tap on a later copy
            // selects the first copy, and a color not in the list is ignored.
            val index = colors.indexOf(value)
            if (index != -1) {
                val previous = selectedPosition
                if (index != previous) {
                    selectedPosition = index
                    // Both rows rebind: the old one drops its ring and the new one gains it.
                    notifyItemChanged(previous)
                    notifyItemChanged(selectedPosition)
                    onColorSelected(value)
                }
            }
        }
}
