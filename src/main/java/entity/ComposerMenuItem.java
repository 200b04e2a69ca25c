/*
 * Immutable composer tool: an sid, an icon resource id and a label, plus an ItemClick that
 * receives the ChatContext of the chat it is run in.
 */
package entity;

import chat.ChatContext;

/**
 * One tool of the composer panel; "chat_function" collectors return these.
 */
public class ComposerMenuItem {
    public interface ItemClick {
        void onClick(ChatContext chatContext);
    }

    public final String sid;
    public final int iconRes;
    public final String text;
    public final ItemClick click;

    public ComposerMenuItem(String sid, int iconRes, String text, ItemClick click) {
        this.sid = sid;
        this.iconRes = iconRes;
        this.text = text;
        this.click = click;
    }
}
