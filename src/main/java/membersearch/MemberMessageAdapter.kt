package membersearch

import adapters.ConversationAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chat.base.entity.GlobalMessage
import com.chat.base.ui.components.AvatarView
import res.ViewIds

/**
 * The rows of one member's messages: ConversationAdapter's, each under the member's name and
 * avatar. The avatar cache key only tells a picture loader when to load again; the placeholder
 * avatar loads none.
 */
class MemberMessageAdapter(private val username: String, avatar: String) : ConversationAdapter() {
    override fun convert(holder: BaseViewHolder, item: GlobalMessage) {
        convertMessage(holder, item)
        holder.setText(ViewIds.nameTv, username)
        holder.getView<AvatarView>(ViewIds.avatarView).showAvatar(item.from_uid, 1)
    }
}
