package chat;

import android.content.Context;

import com.lorvevan.wukongim.entity.WKChannel;

/**
 * What a composer tool gets of the open chat screen: its context, its channel, its input.
 */
public interface ChatContext {
    Context getContext();

    WKChannel getChannel();

    /** Inserts the text into the input at the cursor. */
    void insertText(String text);
}
