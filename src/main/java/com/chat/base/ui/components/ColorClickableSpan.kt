/*
 * A clickable text span that draws its text in one fixed colour, with or without underline and
 * without shadow, passes clicks to a listener, and keeps a content object that click handling can
 * read back with getContent.
 */
package com.chat.base.ui.components

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ColorClickableSpan(
    private val underlined: Boolean,
    private val color: Int,
    private val content: NormalClickableContent,
    private val clickListener: SpanClickListener
) : ClickableSpan() {

    /**
     * 点击span
     */
    override fun onClick(widget: View) {
        clickListener.onClick(widget) //内部的点击监听
    }

    /**
     * 更新绘制状态
     */
    override fun updateDrawState(ds: TextPaint) {
        // The base call sets the default link colour and underline first, so the two assignments
        // below override them.
        super.updateDrawState(ds)
        ds.isUnderlineText = underlined
        ds.color = color
        //清除阴影
        ds.clearShadowLayer()
    }

    /**
     * 获取点击的内容（标识）
     */
    fun getContent(): NormalClickableContent {
        return content
    }

    interface SpanClickListener {
        fun onClick(widget: View)
    }
}
