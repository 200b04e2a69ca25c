/*
 * Deletes only the known media files (video.mp4, cover.jpg, photo.jpg) that sit in a subfolder
 * directly under baseDir, then tries to remove that subfolder. Paths are made canonical first, so
 * ".." and links are resolved before the comparison.
 */
package com.chat.uikit.chat.media;

import java.io.File;
import java.io.IOException;

public abstract class MediaFileCleaner {
    public static void deleteMediaFiles(File baseDir, String... paths) {
        try {
            File base = baseDir.getCanonicalFile();
            for (String path : paths) {
                if (path == null || path.isEmpty()) {
                    continue;
                }
                File file = new File(path).getCanonicalFile();
                File parent = file.getParentFile();
                // Example: base/abc/cover.jpg passes because its grandparent equals base, while
                // base/cover.jpg and base/a/b/cover.jpg are skipped.
                if (parent == null
                        || parent.getParentFile() == null
                        || !parent.getParentFile().equals(base)) {
                    continue;
                }
                String name = file.getName();
                if (!name.equals("video.mp4")
                        && !name.equals("cover.jpg")
                        && !name.equals("photo.jpg")) {
                    continue;
                }
                if (file.isFile() && file.delete()) {
                    // The folder is removed only when this leaves it empty, because File.delete
                    // fails on a non-empty directory.
                    parent.delete();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
