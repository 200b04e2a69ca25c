/*
 * Drawable resource ids for the composer tools, the image edit tools and the history card,
 * gathered in one class. Each field holds the R.drawable id of the same resource, so renaming a
 * drawable file means changing its line here. Pass the value to setImageResource or
 * ContextCompat.getDrawable to get the image.
 */
package res;

import my.vipchat.app.R;

/**
 * Drawable resource ids of the composer tools, the image edit tools and the history card.
 */
public final class ComposerItemIds {
    public static final int cancelIcon = R.drawable.cancel_icon;
    public static final int captureIcon = R.drawable.capture_icon;
    public static final int cardBackground = R.drawable.card_background;
    public static final int cardIcon = R.drawable.card_icon;
    /**
     * These two fields keep the snake_case of their resource names, unlike the camelCase fields
     * around them.
     */
    public static final int composer_format = R.drawable.composer_format;
    public static final int composer_mention = R.drawable.composer_mention;
    public static final int cropIcon = R.drawable.crop_icon;
    public static final int doodleIcon = R.drawable.doodle_icon;
    public static final int fileIcon = R.drawable.file_icon;
    public static final int imageIcon = R.drawable.image_icon;
    public static final int mentionIcon = R.drawable.mention_icon;
    public static final int redPacketIcon = R.drawable.red_packet_icon;
    public static final int rotateIcon = R.drawable.rotate_icon;
    public static final int saveIcon = R.drawable.save_icon;
    public static final int textIcon = R.drawable.text_icon;
    public static final int undoIcon = R.drawable.undo_icon;
    public static final int voiceCallIcon = R.drawable.voice_call_icon;
    public static final int web3Icon = R.drawable.web3_icon;
}
