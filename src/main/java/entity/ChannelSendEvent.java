package entity;

import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKSendOptions;

/**
 * Handed to "send_message" collectors before a send; they may fill the options.
 */
public class ChannelSendEvent {
    public final WKChannel channel;
    public final WKSendOptions options;

    public ChannelSendEvent(WKChannel channel, WKSendOptions options) {
        this.channel = channel;
        this.options = options;
    }
}
