/*
 * Binds each composer menu item to a tool cell. bindItem picks an icon, a background tint and a
 * tag label from the item's sid, and darkens the tint in night mode. It then fills the cell's
 * icon, title, tag and content description. Items whose sid matches no case keep their own
 * iconRes, the default light grey-blue tint and no tag.
 */
package app.composer.tools;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import notifications.DensityUtils;

import res.ComposerItemIds;
import res.LayoutIds;
import res.ViewIds;

public class ComposerToolAdapter extends BaseQuickAdapter<entity.ComposerMenuItem, BaseViewHolder> {

    public ComposerToolAdapter(List<entity.ComposerMenuItem> data, int contentWidth) {
        super(LayoutIds.composerToolItem, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, entity.ComposerMenuItem item) {
        bindItem(holder, item);
    }

    /**
     * Reads the night-mode flag from the adapter context's configuration on every bind, so a theme
     * change shows on the next rebind.
     */
    protected void bindItem(BaseViewHolder holder, entity.ComposerMenuItem item) {
        // These are the fallbacks when the sid matches no case. The empty tag hides the tag view
        // further down.
        int drawableRes = item.iconRes;
        int iconBgColor = Color.rgb(241, 245, 250);
        String tagText = "";

        // A switch on a String compares with equals, so a null sid throws NullPointerException
        // here.
        switch (item.sid) {
            case "chooseImg":
                drawableRes = ComposerItemIds.imageIcon;
                iconBgColor = Color.rgb(242,240,255);
                tagText = "发送图片";
                break;
            case "chooseCard":
                drawableRes = ComposerItemIds.cardIcon;
                iconBgColor = Color.rgb(255,240,243);
                tagText = "分享名片";
                break;
            case "redPacket":
                drawableRes = ComposerItemIds.redPacketIcon;
                iconBgColor = Color.rgb(255,241,242);
                tagText = "发送红包";
                break;
            case "composer_mention":
                drawableRes = ComposerItemIds.mentionIcon;
                iconBgColor = Color.rgb(237,247,255);
                tagText = "提醒成员";
                break;
            case "composer_format":
                drawableRes = ComposerItemIds.fileIcon;
                iconBgColor = Color.rgb(255,247,235);
                tagText = "编辑样式";
                break;
            case "capture":
                drawableRes = ComposerItemIds.captureIcon;
                iconBgColor = Color.rgb(237,247,255);
                tagText = "拍照/录像";
                break;
            case "file":
                drawableRes = ComposerItemIds.fileIcon;
                iconBgColor = Color.rgb(255,247,232);
                tagText = "文件 / 安装包";
                break;
            case "web3":
                drawableRes = ComposerItemIds.web3Icon;
                iconBgColor = Color.rgb(238,247,255);
                tagText = "数字资产";
                break;
            case "voice_call":
                drawableRes = ComposerItemIds.voiceCallIcon;
                iconBgColor = Color.rgb(235,249,240);
                tagText = "发起通话";
                break;
            default:
                break;
        }

        boolean darkMode = (getContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // For example, the default tint (241, 245, 250) becomes (68, 69, 70). Each channel maps
        // into 20..71, so every tint ends up dark.
        if (darkMode) {
            // Dim the light background colour for night mode
            iconBgColor = Color.rgb(Color.red(iconBgColor) / 5 + 20, Color.green(iconBgColor) / 5 + 20, Color.blue(iconBgColor) / 5 + 20);
        }

        // A fresh drawable is built on every bind, so recycled cells never share a background that
        // carries another item's tint.
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(iconBgColor);
        iconBg.setCornerRadius(DensityUtils.dpToPx(18f));

        ImageView iconView = holder.getView(ViewIds.toolIcon);
        iconView.setBackground(iconBg);
        iconView.setImageResource(drawableRes);
        holder.setText(ViewIds.toolTitle, item.text);

        holder.setText(ViewIds.toolTag, tagText);
        // An empty tag collapses the view with GONE so it takes no space. Visibility is set on
        // every bind because a recycled holder keeps the previous item's state.
        holder.getView(ViewIds.toolTag).setVisibility(tagText.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        // The accessibility text joins title and tag with a full-width comma, as in "title，tag".
        // With no tag it is the title alone.
        holder.itemView.setContentDescription(item.text + (tagText.isEmpty() ? "" : "，" + tagText));
    }
}
