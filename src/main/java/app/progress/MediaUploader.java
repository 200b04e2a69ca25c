package app.progress;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.ApiBaseUrlHolder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import app.net.HttpClientManager;
import app.net.UploadUrlApi;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * The uploader of media attachments that ChatMessageSender.uploadMessageMedia calls: the server
 * hands out an upload URL for a place under the chat's folder, the file's bytes are posted to it
 * (progress goes to ProgressRegistry under the message's clientSeq), and the server answers the
 * file's URL. Callbacks run on a background thread.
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
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    public static MediaUploader getInstance() {
        return INSTANCE;
    }

    /**
     * The upload key is the upload URL the server hands out, the notify path the file's place on
     * the server.
     */
    public void prepareUpload(String channelId, byte channelType, String localPath, PrepareCallback callback) {
        String path = "chat/" + channelType + "/" + channelId + "/" + UUID.randomUUID().toString().replace("-", "")
                + "/" + new File(localPath).getName();
        WKBaseModel.createService(UploadUrlApi.class).fetchUploadUrl(ApiBaseUrlHolder.baseUrl + "file/upload?type=chat&path=" + Uri.encode(path))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> callback.onPrepared(result.url, path),
                        error -> callback.onPrepared("", ""));
    }

    public void upload(String uploadKey, String path, Object clientSeq, UploadCallback callback) {
        File file = new File(path);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return OCTET_STREAM;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = Math.max(file.length(), 1);
                long sent = 0;
                try (Source source = Okio.source(file)) {
                    for (long n; (n = source.read(sink.getBuffer(), 8192)) != -1; ) {
                        sink.emit();
                        sent += n;
                        ProgressRegistry.Companion.getInstance().dispatchProgress(clientSeq, (int) (sent * 100 / total));
                    }
                }
            }
        };
        HttpClientManager.getInstance().getClient().newCall(new Request.Builder().url(uploadKey).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                String url = null;
                try (Response answer = response) {
                    if (answer.isSuccessful()) url = JSON.parseObject(answer.body().string()).getString("url");
                } catch (Exception ignored) {
                    // A body that is not the server's JSON is a failed upload.
                }
                if (TextUtils.isEmpty(url)) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(url);
                }
            }
        });
    }

    private MediaUploader() {
    }
}
