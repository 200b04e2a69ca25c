/*
 * Binds each GlobalMessage to one row of the itemGlobalMessage layout for a BaseQuickAdapter list.
 * The adapter calls convert, which only forwards to convertMessage. That method fills in the
 * avatar, the channel name rendered from HTML, a content line picked by message type, and a
 * formatted time. Subclasses of this open class can reuse the protected convertMessage.
 */
package adapters

import android.text.Html
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chat.base.entity.GlobalMessage
import com.chat.base.ui.components.AvatarView

import res.LayoutIds
import res.ViewIds

import notifications.TimeProvider

/** 继承带 Holder 的 BaseQuickAdapter，layout 放第一个参数即可 */
open class ConversationAdapter : BaseQuickAdapter<GlobalMessage, BaseViewHolder>(LayoutIds.itemGlobalMessage) {

    protected fun convertMessage(holder: BaseViewHolder, item: GlobalMessage) {
        val avatarView = holder.getView<AvatarView>(ViewIds.avatarView)
        avatarView.setSize(40f)
        avatarView.showAvatar(item.channel.channel_id, item.channel.channel_type)

        // The name is parsed as HTML in legacy mode, so markup returned by getHtmlName is rendered
        // instead of shown as literal text.
        holder.setText(ViewIds.nameTv, Html.fromHtml(item.channel.getHtmlName(), Html.FROM_HTML_MODE_LEGACY))

        val contentTv = holder.getView<TextView>(ViewIds.contentTv)
        // Type 1 shows the message text, type 8 shows its "name" field, and other types show none.
        when (item.contentType) {
            1 -> {
                contentTv.text = Html.fromHtml(item.getHtmlText(), Html.FROM_HTML_MODE_LEGACY)
            }

            8 -> {
                contentTv.text = Html.fromHtml(item.getHtmlWithField("name"), Html.FROM_HTML_MODE_LEGACY)

            }

            else -> contentTv.text = ""
        }
        // The timestamp is multiplied by 1000 before formatting, so a stored 60 reaches formatTime
        // as 60000.
        val formattedTime = TimeProvider.getInstance().formatTime(item.timestamp * 1000)
        holder.setText(ViewIds.timeTv, formattedTime)
    }

    public override fun convert(holder: BaseViewHolder, item: GlobalMessage) {
        convertMessage(holder,item)
    }

}
