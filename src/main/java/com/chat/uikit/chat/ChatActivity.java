/*
 * Shows one channel's chat and its tools. initPresenter resolves the channel from the intent,
 * initView adds the screen to the static OPEN list and builds the message providers, composer
 * panel and call bar, initListener wires the input and the SDK's message listeners, and initData
 * loads the rows and scrolls. The static registerEvents connects EventBus handlers that open chat
 * screens, finish those of a channel, rebuild call bars and offer composer tools. Those handlers
 * and the shared message listener reach screens only through OPEN. A picked file is copied into
 * app storage before being sent through ChatMessageSender.
 */
package com.chat.uikit.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.AppConfig;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.uikit.chat.call.CallPresentation;
import com.chat.uikit.chat.call.VoiceCallService;
import com.chat.uikit.chat.manager.ChatMessageSender;
import com.chat.uikit.chat.manager.ComposerMenu;
import com.chat.uikit.chat.media.MediaCaptureActivity;
import com.chat.uikit.chat.msgmodel.WKFileContent;
import com.chat.uikit.redpacket.RedPacketContent;
import com.chat.uikit.redpacket.RedPacketDetailActivity;
import com.chat.uikit.redpacket.RedPacketSendActivity;
import com.chat.uikit.web3.Web3WalletActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.interfaces.IMessageListener;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.file.FileMessageProvider;
import app.voicecall.VoiceCallManager;
import app.view.binding.ChatPanelBinding;
import chat.ChatContext;
import entity.ComposerMenuItem;
import event.OpenChatEvent;
import events.EventBus;
import messages.MessageItem;
import res.ComposerItemIds;
import res.LayoutIds;

/**
 * The chat screen of one channel (extras channelId, channelType and, to open at a message,
 * orderSeq): its messages as they come, the text input, and the composer's tool panel.
 */
public class ChatActivity extends WKBaseActivity<ChatPanelBinding> implements ChatContext {
    /**
     * Intent extra keys read by initPresenter and initData; the chat_show_chat_view handler fills
     * them from an OpenChatEvent.
     */
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_CHANNEL_TYPE = "channelType";
    public static final String EXTRA_ORDER_SEQ = "orderSeq";
    /**
     * Request code passed by fileTool to startActivityForResult and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_FILE = 1;
    /**
     * Every screen between initView and onDestroy. A copy-on-write list lets the event handlers
     * iterate it while screens are added or removed without a ConcurrentModificationException.
     */
    private static final List<ChatActivity> OPEN = new CopyOnWriteArrayList<>();
    /**
     * Read and written only inside the synchronized registerEvents.
     */
    private static boolean registered;

    /**
     * Set in initPresenter; the exit handler and the message listener compare its type and ID.
     */
    private WKChannel channel;
    private LinearLayout callBar;
    /**
     * The rows the adapter shows by position, refilled as a whole by reload.
     */
    private final List<WKMsg> messages = new ArrayList<>();
    /**
     * Providers keyed by their getType; a view type encodes that key and the side as key * 2 +
     * side.
     */
    private final SparseArray<WKChatBaseProvider> providers = new SparseArray<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new MessageAdapter();

    /**
     * The chat's events and composer tools, set once at the app's start. A tool whose screen
     * exists is added here with one "chat_function" collector.
     */
    public static synchronized void registerEvents() {
        // A second call returns here, so the bus never gets a second set of these handlers.
        if (registered) return;
        registered = true;
        EventBus bus = EventBus.getInstance();
        bus.register("chat_show_chat_view", param -> {
            OpenChatEvent event = (OpenChatEvent) param;
            Intent intent = new Intent(event.activity, ChatActivity.class).putExtra(EXTRA_CHANNEL_ID, event.channelId)
                    .putExtra(EXTRA_CHANNEL_TYPE, event.channelType).putExtra(EXTRA_ORDER_SEQ, event.orderSeq).putExtra("flag", event.flag);
            event.activity.startActivity(intent);
            return null;
        });
        // Finishes every open screen whose channel has the same type and ID, so duplicate screens
        // of one channel all close.
        bus.register("wk_exit_chat", param -> {
            WKChannel exit = (WKChannel) param;
            for (ChatActivity chat : OPEN) {
                if (chat.channel.channelType == exit.channelType && chat.channel.channelID.equals(exit.channelID)) chat.finish();
            }
            return null;
        });
        // A call state change rebuilds the call bar on every open screen, whatever its channel.
        bus.register("voice_call_changed", param -> {
            for (ChatActivity chat : OPEN) chat.showCall();
            return null;
        });
        // Each chat_function collector gets the ChatContext and returns a ComposerMenuItem or
        // null. The tool screens receive channel_id and channel_type, keys that differ from this
        // class's own extras.
        bus.register("chat_function", ChatActivity::fileTool);
        bus.register("chat_function", param -> new ComposerMenuItem("capture", ComposerItemIds.captureIcon, "拍摄", context ->
                context.getContext().startActivity(channelIntent(context, MediaCaptureActivity.class).putExtra("channel_type", context.getChannel().channelType))));
        bus.register("chat_function", param -> new ComposerMenuItem("redPacket", ComposerItemIds.redPacketIcon, "红包", context ->
                context.getContext().startActivity(channelIntent(context, RedPacketSendActivity.class).putExtra("channel_type", context.getChannel().channelType))));
        // The (int) cast stores channel_type as an int extra rather than in the channel field's
        // own type, so the receiving screen must read it as an int.
        bus.register("chat_function", param -> new ComposerMenuItem("web3", ComposerItemIds.web3Icon, "数字资产", context ->
                context.getContext().startActivity(channelIntent(context, Web3WalletActivity.class).putExtra("channel_type", (int) context.getChannel().channelType))));
        // The voice call tool is offered only for channel type 1; every other type gets null.
        bus.register("chat_function", param -> ((ChatContext) param).getChannel().channelType != 1 ? null
                : new ComposerMenuItem("voice_call", ComposerItemIds.voiceCallIcon, "语音通话", context -> VoiceCallManager.INSTANCE.startCall(context.getChannel())));
    }

    /**
     * Intent to a tool screen, carrying the channel's ID under channel_id.
     */
    private static Intent channelIntent(ChatContext context, Class<?> screen) {
        return new Intent(context.getContext(), screen).putExtra("channel_id", context.getChannel().channelID);
    }

    /**
     * The picker's result comes back to the activity behind getContext, so that context must be an
     * Activity; any openable document of any MIME type can be picked.
     */
    private static Object fileTool(Object chatContext) {
        return new ComposerMenuItem("file", ComposerItemIds.fileIcon, "文件", context -> ((Activity) context.getContext()).startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_FILE));
    }

    /**
     * Inflated with no parent; the base activity uses the binding from here on.
     */
    @Override
    protected ChatPanelBinding getViewBinding() {
        return DataBindingUtil.inflate(getLayoutInflater(), LayoutIds.act_chat_layout, null, false);
    }

    @Override
    protected void initPresenter() {
        // The channel type defaults to 1 when the extra is absent.
        String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        byte channelType = getIntent().getByteExtra(EXTRA_CHANNEL_TYPE, (byte) 1);
        // A stored channel is preferred because it holds the remark; otherwise a bare channel with
        // only ID and type is used, and the title falls back to the ID.
        WKChannel stored = WKIM.getInstance().getChannelManager().getChannel(channelId, channelType);
        channel = stored != null ? stored : new WKChannel(channelId, channelType);
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(TextUtils.isEmpty(channel.channelRemark) ? channel.channelID : channel.channelRemark);
    }

    @Override
    protected void initView() {
        // Paired with the removal in onDestroy.
        OPEN.add(this);
        // getItemViewType falls back to key 1, so one of these providers must report type 1; a
        // later provider with the same type replaces the earlier one.
        for (WKChatBaseProvider provider : new WKChatBaseProvider[]{new WKChatBaseProvider(), new FileMessageProvider()}) {
            provider.setContext(this);
            providers.put(provider.getType(), provider);
        }
        wkVBinding.messageList.setLayoutManager(new LinearLayoutManager(this));
        wkVBinding.messageList.setAdapter(adapter);
        // Hidden until addButton toggles it.
        wkVBinding.panelContainer.setVisibility(View.GONE);
        // Tapping a composer item runs its click with this screen as the ChatContext.
        wkVBinding.panelView.addView(ComposerMenu.getInstance().createComposerView(this, item -> item.click.onClick(this)));
        // A bar built in code and placed in frameTop, filled by showCall.
        callBar = new LinearLayout(this);
        callBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        wkVBinding.frameTop.addView(callBar);
        showCall();
    }

    /** The call bar, from the first call on: the call's title and the buttons that its state offers. */
    private void showCall() {
        VoiceCallManager calls = VoiceCallManager.INSTANCE;
        CallPresentation shown = calls.presentation();
        // Cleared first, so repeated voice_call_changed events don't stack buttons.
        callBar.removeAllViews();
        // With no peer the bar is hidden, though its views are still rebuilt.
        callBar.setVisibility(calls.getPeer() == null ? View.GONE : View.VISIBLE);
        TextView title = new TextView(this);
        title.setText(shown.getTitle());
        callBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (shown.getAnswer()) callButton(new Button(this), "接听").setOnClickListener(v -> calls.answerCall());
        if (shown.getHangup()) callButton(new Button(this), "挂断").setOnClickListener(v -> calls.endCall());
        // Retry calls the peer again as a channel of type 1.
        if (shown.getRetry()) callButton(new Button(this), "重拨").setOnClickListener(v -> calls.startCall(new WKChannel(calls.getPeer(), (byte) 1)));
        if (!shown.getAudioControls()) return;
        // The loop variable is captured per iteration, so each toggle controls its own switch.
        // CompoundButton toggles before its click listener runs, so isChecked already holds the
        // new state.
        for (int what : new int[]{VoiceCallService.MUTE, VoiceCallService.SPEAKER}) {
            // Text stays null until setChecked below, which makes ToggleButton show textOn or
            // textOff; that is why both texts are set first.
            ToggleButton audio = callButton(new ToggleButton(this), null);
            audio.setTextOff(what == VoiceCallService.MUTE ? "静音" : "免提");
            audio.setTextOn(what == VoiceCallService.MUTE ? "取消静音" : "关闭免提");
            audio.setChecked(calls.isAudioOn(what));
            audio.setOnClickListener(v -> calls.setAudio(what, audio.isChecked()));
        }
    }

    /**
     * Buttons are added in call order: answer, hang up, retry, then the two toggles; the same
     * typed view is returned for further setup.
     */
    private <T extends TextView> T callButton(T button, String text) {
        button.setText(text);
        callBar.addView(button);
        return button;
    }

    @Override
    protected void initListener() {
        // The add button toggles the tool panel between shown and gone.
        wkVBinding.addButton.setOnClickListener(v -> wkVBinding.panelContainer.setVisibility(
                wkVBinding.panelContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        // Input is trimmed, an empty result is ignored, and the field is cleared only after a
        // send.
        wkVBinding.sendButton.setOnClickListener(v -> {
            String text = wkVBinding.inputEdit.getText().toString().trim();
            if (text.isEmpty()) return;
            send(new WKTextContent(text));
            wkVBinding.inputEdit.setText("");
        });
        wkVBinding.inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only one of send and add is visible. The check uses the untrimmed length, so
                // whitespace shows send even though sending it does nothing.
                wkVBinding.sendButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                wkVBinding.addButton.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        // One listener for every open chat screen, so each keeps its channel's messages until it is destroyed.
        IMessageListener listener = msg -> {
            // Passing the current row count makes reload scroll to the end only when the channel
            // gained messages.
            for (ChatActivity chat : OPEN) {
                if (msg.channelType == chat.channel.channelType && msg.channelID.equals(chat.channel.channelID)) chat.reload(chat.messages.size());
            }
        };
        // New and refreshed messages both lead to the same reload.
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("chat", listener);
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("chat", listener);
    }

    @Override
    protected void initData() {
        // 0 means no target message.
        long orderSeq = getIntent().getLongExtra(EXTRA_ORDER_SEQ, 0);
        // reload(0) never scrolls, so the position is chosen here: the first message whose
        // orderSeq reaches the target, else the last. Example: target 50 with rows 10, 40, 60, 90
        // gives position 2; an empty list gives -1 and no scroll.
        reload(0);
        int position = messages.size() - 1;
        for (int i = 0; i < messages.size() && orderSeq > 0; i++) {
            if (messages.get(i).orderSeq >= orderSeq) {
                position = i;
                break;
            }
        }
        if (position >= 0) wkVBinding.messageList.scrollToPosition(position);
    }

    /** Shows the channel's messages; when there are more than before, the latest. */
    private void reload(int shown) {
        // Each reload fetches the channel's whole list again and redraws every row.
        messages.clear();
        messages.addAll(WKIM.getInstance().getMsgManager().getMessages(channel.channelID, channel.channelType));
        // A voice call's signals are no chat rows.
        messages.removeIf(msg -> msg.type == VoiceCallManager.SIGNAL_TYPE);
        adapter.notifyDataSetChanged();
        // Example: 20 rows shown and 21 after the reload scrolls to position 20; the first load
        // passes 0 and does not scroll.
        if (shown > 0 && messages.size() > shown) wkVBinding.messageList.scrollToPosition(messages.size() - 1);
    }

    /**
     * Builds a message for this channel with the content's type; ChatMessageSender does the rest.
     */
    private void send(WKMessageContent content) {
        WKMsg msg = new WKMsg();
        msg.channelID = channel.channelID;
        msg.channelType = channel.channelType;
        msg.type = content.type;
        msg.baseContentMsgModel = content;
        ChatMessageSender.getInstance().sendMessage(msg);
    }

    /** A picked file is copied into file-outbox and sent from there. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns unless this is the file request, it succeeded, and a URI came back.
        if (requestCode != REQUEST_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        String name = null;
        // The provider's display name is preferred, falling back to the URI's last path segment;
        // the cursor may be null.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (TextUtils.isEmpty(name)) name = uri.getLastPathSegment();
        // A directory under the app's files; mkdirs also returns false when it already exists,
        // which is ignored here.
        File outbox = new File(getFilesDir(), "file-outbox");
        outbox.mkdirs();
        // The copy stays a direct child of file-outbox, whatever the name holds.
        File copy = new File(outbox, System.currentTimeMillis() + "_" + name.replaceAll("[\\\\/:]", "_"));
        // The copy's name is the current millis, an underscore and the name with backslash, slash
        // and colon replaced, so report:v2.pdf becomes <millis>_report_v2.pdf. It is copied in 8
        // KB chunks until read returns -1. On IOException a toast is shown and nothing is sent.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            showToast("无法读取文件");
            return;
        }
        // The message carries the original display name, but the copy's size and path.
        WKFileContent content = new WKFileContent();
        content.name = name;
        content.size = copy.length();
        content.localPath = copy.getAbsolutePath();
        send(content);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public WKChannel getChannel() {
        return channel;
    }

    @Override
    public void insertText(String text) {
        // Inserts at the caret; getSelectionStart is -1 when the field has no selection, and max
        // turns that into 0.
        wkVBinding.inputEdit.getText().insert(Math.max(wkVBinding.inputEdit.getSelectionStart(), 0), text);
    }

    @Override
    protected void onDestroy() {
        // Once removed, bus events and message updates no longer reach this finished screen.
        OPEN.remove(this);
        super.onDestroy();
    }

    /** Rows by message type and side: the type's provider draws the content, the base one any other type. */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Example: a type 8 message from another user with a type 8 provider gives 8 * 2 + 1 = 17;
         * an unknown type from oneself gives 1 * 2 + 0 = 2. Side 0 means the signed-in uid sent
         * it.
         */
        @Override
        public int getItemViewType(int position) {
            WKMsg msg = messages.get(position);
            int type = providers.get(msg.type) != null ? msg.type : 1;
            return type * 2 + (AppConfig.getInstance().getUid().equals(msg.fromUID) ? 0 : 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The provider's view is child 0 of a vertical full-width row, which is the child
            // onBindViewHolder looks up.
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Indexes the enum by side, so its first two constants must stand for own and others'
            // messages, in that order.
            row.addView(providers.get(viewType / 2).createView(row, WKChatIteMsgFromType.values()[viewType % 2]));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type gives back the provider key and side that built this holder.
            int viewType = holder.getItemViewType();
            providers.get(viewType / 2).bindItemView(position, ((ViewGroup) holder.itemView).getChildAt(0),
                    new MessageItem(messages.get(position)), WKChatIteMsgFromType.values()[viewType % 2]);
            // A red packet's row opens the packet, where it is claimed.
            WKMessageContent content = messages.get(position).baseContentMsgModel;
            // Rows that are not red packets get a null listener, so a recycled holder does not
            // keep a previous red packet's click.
            holder.itemView.setOnClickListener(!(content instanceof RedPacketContent) ? null : view -> startActivity(
                    new Intent(ChatActivity.this, RedPacketDetailActivity.class).putExtra("redpacket_no", ((RedPacketContent) content).redpacketNo)));
        }

        @Override
        public int getItemCount() {
            // The count follows messages, which reload refills before notifying.
            return messages.size();
        }
    }
}
