package app.progress;

/**
 * The uploader of media attachments that ChatMessageSender.uploadMessageMedia calls. Only its
 * shape is here: the upload itself (the server's upload URL, the transfer, progress) is issue 11's,
 * and until then nothing hands media sends to that hook, so these calls report failure.
 */
public class MediaUploader {
    public interface PrepareCallback {
        /** An empty uploadKey means the upload could not be prepared. */
        void onPrepared(String uploadKey, String notifyPath);
    }

    public interface UploadCallback {
        void onSuccess(String url);

        void onFailure();
    }

    private static final MediaUploader INSTANCE = new MediaUploader();

    public static MediaUploader getInstance() {
        return INSTANCE;
    }

    public void prepareUpload(String channelId, byte channelType, String localPath, PrepareCallback callback) {
        callback.onPrepared("", "");
    }

    public void upload(String uploadKey, String path, Object clientSeq, UploadCallback callback) {
        callback.onFailure();
    }

    private MediaUploader() {
    }
}
