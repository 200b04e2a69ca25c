/*
 * Sends chat messages through the WKIM message manager and uploads their media before sending. One
 * lazily created instance routes each send through sendMessage, which publishes a send_message
 * event and then hands the content to the SDK. uploadMessageMedia picks a path by message type.
 * Most media content is uploaded once through MediaUploader's prepare-then-upload sequence, while
 * video uploads its cover and its file as separate steps under FlowGuard. Outcomes reach callers
 * through IUploadAttacResultListener, and successful uploads pass their local paths to the draft
 * cleaner.
 */
package com.chat.uikit.chat.manager;

import android.content.Context;
import android.text.TextUtils;

import app.progress.MediaUploader;
import com.chat.uikit.chat.media.FlowGuard;
import com.chat.uikit.chat.media.MediaFileCleaner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.interfaces.IUploadAttacResultListener;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKVideoContent;

import appcontext.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;

import events.EventBus;
import entity.ChannelSendEvent;

public class ChatMessageSender {

    /**
     * The holder class is initialised on the first getInstance call, so the JVM creates the
     * instance lazily and only once.
     */
    private static final class SingletonHolder {
        private static final ChatMessageSender INSTANCE = new ChatMessageSender();
    }

    public static ChatMessageSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ChatMessageSender() {
    }

    public void sendMessage(WKMsg msg) {
        WKSendOptions wkSendOptions = new WKSendOptions();
        wkSendOptions.robotID = msg.robotID;
        WKChannel channel = msg.getChannelInfo();
        // A message without attached channel info gets a channel built from its own id and type,
        // so the event and the send both receive a non-null channel.
        if (channel == null) {
            channel = new WKChannel(msg.channelID, msg.channelType);
        }
        // The event is published before the send, so collectors see the channel and options while
        // the message is still unsent. robotID is the only option copied from the message.
        EventBus.getInstance().collect("send_message", new ChannelSendEvent(channel, wkSendOptions));
        WKIM.getInstance().getMsgManager().sendWithOptions(msg.baseContentMsgModel, channel, wkSendOptions);
    }

    /**
     * Sends the list one message per timer tick, the first at once and each later one after a
     * further 150 ms. Three messages go out at about 0, 150 and 300 ms.
     */
    public void sendMessagesWithDelay(List<OutgoingMessage> outgoingMessages) {
        // Single-element arrays let the anonymous task change the timer reference and the index,
        // because captured locals must be effectively final.
        final Timer[] timer = {new Timer()};
        final int[] i = {0};
        timer[0].schedule(new TimerTask() {
            @Override
            public void run() {
                // On the last index the timer is cancelled before the send. Cancel lets the
                // running task finish, so the last message still goes out and no later tick runs.
                if (i[0] == outgoingMessages.size() - 1) {
                    timer[0].cancel();
                    timer[0] = null;
                }
                WKMsg msg = new WKMsg();
                msg.channelID = outgoingMessages.get(i[0]).channel.channelID;
                msg.channelType = outgoingMessages.get(i[0]).channel.channelType;
                msg.type = outgoingMessages.get(i[0]).content.type;
                msg.baseContentMsgModel = outgoingMessages.get(i[0]).content;
                sendMessage(msg);
                i[0]++;
            }
        }, 0L, 150);
    }

    void uploadMessageMedia(WKMsg message, IUploadAttacResultListener uploadAttacResultListener) {
        int type = message.type;
        // Messages of these types must carry WKMediaMessageContent, as the cast requires.
        if (type == 2 || type == 3 || type == 4 || type == 6 || type == 8) {
            WKMediaMessageContent baseContentMsgModel = (WKMediaMessageContent) message.baseContentMsgModel;
            // Content that already has a remote url is reported as uploaded at once. Otherwise a
            // local path is needed, and content with neither is reported as a failure.
            if (!TextUtils.isEmpty(baseContentMsgModel.url)) {
                uploadAttacResultListener.onUploadResult(true, baseContentMsgModel);
            } else if (!TextUtils.isEmpty(baseContentMsgModel.localPath)) {
                // prepareUpload supplies an upload key and a notify path, and uploadMediaContent
                // treats an empty key as failure.
                MediaUploader.getInstance().prepareUpload(message.channelID, message.channelType, baseContentMsgModel.localPath,
                        (uploadKey, notifyPath) -> uploadMediaContent(baseContentMsgModel, message, uploadAttacResultListener, uploadKey, notifyPath));
            } else {
                uploadAttacResultListener.onUploadResult(false, message.baseContentMsgModel);
            }
        } else if (type == 5) {
            // Type 5 must carry WKVideoContent. FlowGuard receives whether the cover and the video
            // url are already set, plus the two upload steps.
            WKVideoContent video = (WKVideoContent) message.baseContentMsgModel;
            FlowGuard.runGuarded(!TextUtils.isEmpty(video.cover), !TextUtils.isEmpty(video.url),
                    new FlowGuard.ConditionSource() {
                        @Override
                        public void check(Consumer<Boolean> consumer) {
                            // The cover is capped at 2 MiB (2,097,152 bytes) and uses a random
                            // UUID as its client sequence. When a non-empty url arrives, the
                            // stored message content is updated and refreshed before the step
                            // reports success.
                            uploadIfValid(message, video.coverLocalPath, UUID.randomUUID().toString(), 2 * 1024 * 1024,
                                    url -> {
                                        video.cover = url;
                                        if (!TextUtils.isEmpty(url)) {
                                            WKIM.getInstance().getMsgManager().updateContentAndRefresh(message.clientMsgNO, video, false);
                                        }
                                        consumer.accept(!TextUtils.isEmpty(url));
                                    });
                        }

                        @Override
                        public void request(Consumer<Boolean> consumer) {
                            // The video file is capped at 30 MiB (31,457,280 bytes) and uploads
                            // under the message's clientSeq. Its url is stored on the content even
                            // when it is null.
                            uploadIfValid(message, video.localPath, message.clientSeq, 30 * 1024 * 1024,
                                    url -> {
                                        video.url = url;
                                        consumer.accept(!TextUtils.isEmpty(url));
                                    });
                        }
                    },
                    uploaded -> ChatMessageSender.this.onVideoUploaded(uploadAttacResultListener, video, uploaded));
        }
    }

    private void uploadMediaContent(WKMediaMessageContent messageContent, WKMsg message,
                                    IUploadAttacResultListener uploadAttacResultListener, String uploadKey, String notifyPath) {
        if (TextUtils.isEmpty(uploadKey)) {
            uploadAttacResultListener.onUploadResult(false, messageContent);
            return;
        }
        MediaUploader.getInstance().upload(uploadKey, messageContent.localPath, message.clientSeq,
                new MediaUploadCallback(this, messageContent, uploadAttacResultListener, message));
    }

    /**
     * 小视频上传结束后回调结果；成功时删除视频与封面草稿。
     */
    private void onVideoUploaded(IUploadAttacResultListener listener, WKVideoContent video,
                                 Boolean uploaded) {
        listener.onUploadResult(uploaded, video);
        if (uploaded) {
            deleteDrafts(video.localPath, video.coverLocalPath);
        }
    }

    /**
     * Calls continuation with null, without uploading, when the path is empty or names something
     * that is not a readable regular file, or the file is zero bytes or larger than maxSize. For
     * example, a 3 MiB cover checked against the 2 MiB limit ends here with null.
     */
    private void uploadIfValid(WKMsg message, String path, Object clientSeq, long maxSize,
                               Consumer<String> continuation) {
        if (TextUtils.isEmpty(path)) {
            continuation.accept(null);
            return;
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead() || file.length() == 0 || file.length() > maxSize) {
            continuation.accept(null);
            return;
        }
        // Valid files take the same prepare-then-upload sequence as other media and finish in
        // uploadFileThen.
        MediaUploader.getInstance().prepareUpload(message.channelID, message.channelType, path,
                (uploadKey, notifyPath) -> uploadFileThen(continuation, path, clientSeq, uploadKey, notifyPath));
    }

    private void uploadFileThen(Consumer<String> continuation, String path, Object clientSeq,
                                String uploadKey, String notifyPath) {
        if (TextUtils.isEmpty(uploadKey)) {
            continuation.accept(null);
            return;
        }
        MediaUploader.getInstance().upload(uploadKey, path, clientSeq,
                new ConsumerUploadCallback(this, continuation));
    }

    /**
     * Turns upload callbacks into a single String outcome: the url on success and null on failure.
     * Continuations then only need to check for an empty value.
     */
    class ConsumerUploadCallback implements MediaUploader.UploadCallback {
        private final ChatMessageSender sender;
        private final Consumer<String> continuation;

        ConsumerUploadCallback(ChatMessageSender sender, Consumer<String> continuation) {
            this.sender = sender;
            this.continuation = continuation;
        }

        @Override
        public void onSuccess(String url) {
            continuation.accept(url);
        }

        @Override
        public void onFailure() {
            continuation.accept(null);
        }
    }

    /**
     * 上传完成后的消息处理
     */
    class MediaUploadCallback implements MediaUploader.UploadCallback {
        private final ChatMessageSender sender;
        private final WKMediaMessageContent content;
        private final IUploadAttacResultListener listener;
        private final WKMsg msg;

        MediaUploadCallback(ChatMessageSender sender, WKMediaMessageContent content,
                            IUploadAttacResultListener listener, WKMsg msg) {
            this.sender = sender;
            this.content = content;
            this.listener = listener;
            this.msg = msg;
        }

        @Override
        public void onFailure() {
            listener.onUploadResult(false, content);
        }

        /**
         * The url is written to the content before the listener runs, so the listener receives
         * content that already points at the remote file.
         */
        @Override
        public void onSuccess(String url) {
            content.url = url;
            listener.onUploadResult(true, content);
            // 文件消息上传成功后，只删除 file-outbox 里的副本，不删用户原文件。
            if (msg.type == 8) {
                try {
                    // Canonical paths resolve links and relative segments, so the parent
                    // comparison matches only a file sitting directly in file-outbox. An
                    // IOException skips the deletion silently.
                    java.io.File local = new File(content.localPath).getCanonicalFile();
                    java.io.File outbox = new File(AppContextHolder.getInstance().context.getFilesDir(), "file-outbox")
                            .getCanonicalFile();
                    if (outbox.equals(local.getParentFile())) {
                        local.delete();
                    }
                } catch (IOException ignored) {
                }
            }
            // Every successful upload, whatever its type, also passes its local path to the draft
            // cleaner rooted at media-drafts.
            sender.deleteDrafts(content.localPath);
        }
    }

    /**
     * Hands the paths to MediaFileCleaner with the app's media-drafts directory as root. When no
     * context is held, nothing is deleted.
     */
    private void deleteDrafts(String... paths) {
        Context context = AppContextHolder.getInstance().context;
        if (context == null) return;
        MediaFileCleaner.deleteMediaFiles(new File(context.getFilesDir(), "media-drafts"), paths);
    }
}
