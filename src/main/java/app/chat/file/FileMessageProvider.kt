/*
 * Shows file messages in the chat list and lets a tap on the bubble queue a system download.
 * bindItemView runs the base binding and then adds the reply view. bindContent fills in the name
 * and size, redraws the bubble and sets a click handler. That handler checks the flame flag, the
 * URL and its scheme and host, asks for confirmation, builds a cleaned file name and hands the
 * request to DownloadManager.
 */
package app.chat.file

import android.app.AlertDialog
import android.app.DownloadManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import com.chat.base.config.ApiBaseUrlHolder
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.views.BubbleLayout
import com.chat.uikit.chat.msgmodel.WKFileContent
import messages.MessageItem
import notifications.ToastHelper
import my.vipchat.app.R

class FileMessageProvider : WKChatBaseProvider() {
    override fun getType(): Int = 8

    override fun createView(
        parentView: ViewGroup,
        from: WKChatIteMsgFromType
    ): View = LayoutInflater.from(context).inflate(R.layout.item_file_message, parentView, false)

    override fun bindItemView(
        position: Int,
        parentView: View,
        item: MessageItem,
        from: WKChatIteMsgFromType
    ) {
        super.bindItemView(position, parentView, item, from)
        bindMessageReply(parentView.findViewById(R.id.bubble), item)
    }

    override fun bindBubble(parentView: View, item: MessageItem, from: WKChatIteMsgFromType) {
        super.bindBubble(parentView, item, from)
        (parentView.findViewById<BubbleLayout>(R.id.bubble)).setup(resolveBubbleStyle(item.parentMsg, item.wkMsg, item.extra), from, 8)
    }

    override fun bindContent(
        position: Int,
        parentView: View,
        item: MessageItem,
        from: WKChatIteMsgFromType
    ) {
        // The cast throws if this message type ever carries a different content model.
        val content = item.wkMsg.baseContentMsgModel as WKFileContent
        parentView.layoutParams.width = calcItemWidth(from, item)
        parentView.findViewById<TextView>(R.id.fileName).text = content.name
        bindBubble(parentView, item, from)
        // A null or empty url gives the waiting-for-upload suffix. The click handler applies the
        // same test before refusing the download.
        parentView.findViewById<TextView>(R.id.fileSize).text = Formatter.formatFileSize(context, content.size) + if (content.url?.isNotEmpty() == true) " · 点击下载" else " · 等待上传"
        parentView.findViewById<View>(R.id.bubble).setOnClickListener {
            // Messages whose flame is 1 are refused before any URL is examined.
            if (item.wkMsg.flame == 1) {
                ToastHelper.getInstance().showToast("阅后即焚消息不支持保存文件")
                return@setOnClickListener
            }
            if (content.url.isNullOrEmpty()) {
                ToastHelper.getInstance().showToast("文件尚未上传成功，请使用消息重试")
                return@setOnClickListener
            }
            // The content URL goes through ApiBaseUrlHolder.resolve before parsing, so its host
            // can be compared with the base URL's host.
            val url = Uri.parse(ApiBaseUrlHolder.resolve(content.url))
            val base = Uri.parse(ApiBaseUrlHolder.baseUrl)
            // Only https downloads from the configured server host are allowed
            if (url.scheme != "https" || url.host != base.host) {
                ToastHelper.getInstance().showToast("文件地址无效")
                return@setOnClickListener
            }
            AlertDialog.Builder(context)
                .setTitle("下载文件")
                .setMessage(content.name)
                .setNegativeButton("取消", null)
                .setPositiveButton("下载") { _, _ ->
                    runCatching {
                        // Backslashes, slashes, colons and control characters become underscores.
                        // For example, "a/b:c.pdf" becomes "a_b_c.pdf", and an empty result falls
                        // back to a default name.
                        val displayName = content.name
                            .replace(Regex("[\\\\/:\\p{Cntrl}]"), "_")
                            .ifEmpty { "文件" }
                        // The extension is kept only if it is 1 to 12 ASCII letters or digits.
                        // "x.tar.gz" keeps "gz", while "notes.v2-final" yields null.
                        val extension = displayName.substringAfterLast('.', missingDelimiterValue = "")
                            .takeIf { it.matches(Regex("[A-Za-z0-9]{1,12}")) }
                        // The base name is cut to 60 characters and a millisecond timestamp is
                        // added, so "a_b_c.pdf" at 1700 becomes "a_b_c_1700.pdf". A rejected
                        // extension still loses the text after the last dot.
                        val fileName = "${displayName.substringBeforeLast('.', displayName).take(60)}_${System.currentTimeMillis()}${extension?.let { ".$it" }.orEmpty()}"
                        // A missing or unknown extension falls back to the generic binary MIME
                        // type.
                        val mimeType = extension?.lowercase()?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
                            ?: "application/octet-stream"
                        val request = DownloadManager.Request(url)
                            .setTitle(displayName)
                            .setMimeType(mimeType)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // On Q and newer, the file goes to the shared Downloads folder. Older
                        // versions write to the app's own external Downloads directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                        } else {
                            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
                        }
                        context.getSystemService(DownloadManager::class.java).enqueue(request)
                        ToastHelper.getInstance().showToast("已加入下载，请在系统下载通知中查看")
                    }.onFailure {
                        ToastHelper.getInstance().showToast("无法开始下载，请重试")
                    }
                }
                .show()
        }
    }

}
