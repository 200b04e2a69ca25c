/*
 * Checks, under Robolectric with native graphics, the screen that captures and edits photos for a
 * chat. Test photos are real JPEGs with a red left half and a blue right half, handed to the
 * screen through the same saved-file callback the camera uses, along with a generation number. A
 * photo is kept only when its generation is still current once it is saved and re-encoded. A kept
 * photo is listed, uploaded and sent to the chat, and its draft folder is then removed. The edit
 * dialog is driven through buttons found by their content descriptions, and its results are
 * checked pixel by pixel.
 */
package com.chat.uikit.chat.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.ImageCapture;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.chat.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import entity.ComposerMenuItem;
import events.EventBus;
import stub.StubServers;
import testsupport.ImPeer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCaptureActivityTest {
    /** A photo as the camera saves it into media-drafts/<dir>/photo.jpg: left half red, right half blue. */
    private static File photo(MediaCaptureActivity capture, String dir, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The blue rectangle starts halfway across; for a width of 300, columns 150 to 299 are
        // blue.
        canvas.drawRect(width / 2f, 0, width, height, blue);
        File file = new File(capture.getFilesDir(), "media-drafts/" + dir + "/photo.jpg");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so the colour checks later use thresholds rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Calls the capture's saved-file callback as CameraX does once the photo is written. */
    private static void saved(MediaCaptureActivity capture, File file, int generation) {
        // The generation passed decides whether the screen still wants this photo or deletes it as
        // stale.
        new ImageSaveCallback(file, capture, generation).onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
    }

    private static View button(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by content description and takes the first match; a label with no match throws.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static void press(View root, String label) {
        button(root, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the edit dialog on the shown photo, waits for the photo to load, presses the tools one
     * after another (adding "HI" with the text tool), saves and waits for the dialog to close.
     */
    private static void editAndSave(MediaCaptureActivity capture, String... tools) throws Exception {
        press(capture.getWindow().getDecorView(), "编辑");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The save button is enabled only once the photo has loaded into the dialog.
        await(() -> button(dialog.getWindow().getDecorView(), "保存编辑").isEnabled());
        View root = dialog.getWindow().getDecorView();
        for (String tool : tools) {
            press(root, tool);
            // Only the text tool opens a prompt, which gets "HI" and is confirmed.
            if (!tool.equals("文字")) continue;
            AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
            editText(text.getWindow().getDecorView()).setText("HI");
            text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        press(root, "保存编辑");
        await(() -> !dialog.isShowing());
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Searches depth first and returns the first EditText found, or null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Whether white text shows: the photo's red and blue have no green. */
    private static boolean hasLightPixel(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Red (255, 0, 0) and blue (0, 0, 255) have green 0, and white has 255; a
                // threshold of 120 ignores JPEG noise.
                if (Color.green(bitmap.getPixel(x, y)) > 120) return true;
            }
        }
        return false;
    }

    @Test
    public void theCaptureToolOpensTheScreenWhosePhotosAreReencodedListedAndSentAfterTheirUpload() throws Exception {
        StubServers servers = TestHost.servers();
        TestHost.connect("10001");
        try (ImPeer bob = new ImPeer(servers.im.port(), "10002", servers.state.openSession("10002"))) {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                    .putExtra(ChatActivity.EXTRA_CHANNEL_ID, "10002").putExtra(ChatActivity.EXTRA_CHANNEL_TYPE, (byte) 1)).setup().get();
            // Clicking the composer's capture tool, found by its id among the collected tools,
            // starts the capture screen from the chat.
            for (ComposerMenuItem tool : EventBus.getInstance().<ComposerMenuItem>collect("chat_function", chat)) {
                if (tool.sid.equals("capture")) tool.click.onClick(chat);
            }
            // Camera permission is granted before the screen is set up, so it goes on to try the
            // camera instead of stopping at the permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            MediaCaptureActivity capture = Robolectric.buildActivity(MediaCaptureActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();

            // The host has no camera: binding to the back camera fails, and the unbound capture answers the shutter with an error.
            await(() -> capture.status.getText().toString().equals("无法打开相机"));
            press(capture.getWindow().getDecorView(), "拍照");
            await(() -> capture.status.getText().toString().equals("拍照失败，请重试"));
            // After the failed shutter the screen is idle again, ready for another try.
            assertEquals(Phase.IDLE, capture.getPhase());
            File stale = photo(capture, "stale", 40, 30);
            // A generation one behind the current one is stale, so the file is deleted at once and
            // not listed.
            saved(capture, stale, capture.getGeneration() - 1);
            assertFalse(stale.exists());
            // A new generation while the photo is re-encoded makes it stale as well.
            File overtaken = photo(capture, "overtaken", 40, 30);
            saved(capture, overtaken, capture.getGeneration());
            capture.setGeneration(capture.getGeneration() + 1);
            await(() -> !overtaken.exists());
            assertTrue(capture.getItems().isEmpty());
            File taken = photo(capture, "taken", 3000, 1000);
            // A 3000×1000 photo is re-encoded at half size, 1500×500, keeping its 3:1 shape, and
            // written back to the same file.
            saved(capture, taken, capture.getGeneration());
            await(() -> capture.getItems().size() == 1);
            // The listed draft is the photo's file with a false flag.
            assertEquals(new MediaDraft(taken, false), capture.getItems().get(0));
            assertEquals("1/1", capture.status.getText().toString());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Decoding only the bounds reads the stored width and height without loading pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(taken.getPath(), bounds);
            assertEquals(1500, bounds.outWidth);
            assertEquals(500, bounds.outHeight);

            // The re-encoded bytes are read before sending so they can be compared with what the
            // server received.
            byte[] jpeg = Files.readAllBytes(taken.toPath());
            press(capture.getWindow().getDecorView(), "发送");
            assertTrue(capture.isFinishing());
            JSONObject sent = bob.next("recv");
            assertEquals(2, sent.getIntValue("type"));
            String url = sent.getJSONObject("payload").getString("url");
            // The address carries the channel type, the peer id, a generated path part and the
            // file name.
            assertTrue(url, url.matches("file/preview/chat/1/10002/\\w+/photo\\.jpg"));
            // The local path is not part of what the peer receives.
            assertFalse(sent.getJSONObject("payload").containsKey("localPath"));
            assertArrayEquals(jpeg, servers.uploads.files.get(url.substring("file/preview/".length())));
            // Once the upload and send are done, the photo's draft folder is removed.
            await(() -> !taken.getParentFile().exists());
        }
    }

    @Test
    public void theEditDialogCropsRotatesDrawsTextUndoesAndSavesOverThePhoto() throws Exception {
        // Opened without an intent; editing needs only the screen and one listed photo.
        MediaCaptureActivity capture = Robolectric.buildActivity(MediaCaptureActivity.class).setup().get();
        File file = photo(capture, "edit", 300, 200);
        saved(capture, file, capture.getGeneration());
        await(() -> capture.getItems().size() == 1);

        // Worked sizes: the 300×200 photo turned becomes 200×300, and the square crop keeps the
        // middle 200×200.
        editAndSave(capture, "旋转", "裁剪", "文字", "撤销");
        // Turned clockwise, the red left half is on top; the square crop keeps the middle; the text is undone.
        Bitmap result = BitmapFactory.decodeFile(file.getPath());
        assertEquals(200, result.getWidth());
        assertEquals(200, result.getHeight());
        // Pixel (100, 20) is near the top and must be red; pixel (100, 180) is near the bottom and
        // must be blue.
        assertTrue(Color.red(result.getPixel(100, 20)) > 200 && Color.blue(result.getPixel(100, 20)) < 60);
        assertTrue(Color.blue(result.getPixel(100, 180)) > 200 && Color.red(result.getPixel(100, 180)) < 60);
        assertFalse(hasLightPixel(result));

        // A second edit with text only keeps the white text, so a light pixel appears in the saved
        // file.
        editAndSave(capture, "文字");
        assertTrue(hasLightPixel(BitmapFactory.decodeFile(file.getPath())));
    }
}
