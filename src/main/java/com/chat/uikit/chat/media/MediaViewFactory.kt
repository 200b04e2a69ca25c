package com.chat.uikit.chat.media

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import notifications.DensityUtils

/** The plain views of the capture screen and the image edit dialog: white labels and icon buttons on black. */
object MediaViewFactory {
    fun dpToPx(context: Context, dp: Int) = DensityUtils.dpToPx(dp.toFloat())

    fun createLabel(context: Context, text: String, sizeSp: Float) = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    /** An icon button described by its label; dimmed while disabled. */
    fun createIconButton(context: Context, iconRes: Int, label: String, onClick: () -> Unit): ImageButton =
        object : ImageButton(context) {
            override fun setEnabled(enabled: Boolean) {
                super.setEnabled(enabled)
                imageAlpha = if (enabled) 255 else 90
            }
        }.apply {
            setImageResource(iconRes)
            contentDescription = label
            setBackgroundColor(Color.TRANSPARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { onClick() }
        }
}
