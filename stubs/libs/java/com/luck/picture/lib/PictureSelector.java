// Stand-in for PictureSelector (com.luck.picture.lib), which no registry serves.
// Starts a selection for an activity, and turns the picker's or camera's answer into LocalMedia:
// each returned content or file Uri (or the camera's thumbnail bitmap when it returns no Uri) is
// copied into a file in the app's cache, re-encoded as JPEG when compressing and larger than the
// minimum size, and that file is the media's compress path.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    private static Context appContext;
    static PictureSelectionModel lastSelection;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity, mimeType, false);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(activity, mimeType, true);
    }

    /**
     * The library returns the LocalMedia its own selection screen put into the result. Here the
     * system picker's Uris are read instead, cut to the last selection's maxSelectNum, and the
     * copied cache file is the media's compress path.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null || appContext == null) {
            return result;
        }
        PictureSelectionModel selection = lastSelection;
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                if (clipData.getItemAt(i).getUri() != null) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        int max = selection != null ? selection.maxSelectNum : Integer.MAX_VALUE;
        try {
            for (Uri uri : uris) {
                if (result.size() >= max) {
                    break;
                }
                File file = newFile(selection, result.size());
                InputStream in = appContext.getContentResolver().openInputStream(uri);
                if (in == null) {
                    continue;
                }
                try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = input.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // Compression here is a plain JPEG re-encode at quality 80, not the library's own
                // compressor, and only for files over the minimum size.
                if (selection != null && selection.compress && file.length() > selection.minimumCompressSizeKb * 1024L) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null) {
                        writeJpeg(bitmap, file);
                    }
                }
                result.add(new LocalMedia(file.getPath()));
            }
            if (uris.isEmpty() && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                File file = newFile(selection, 0);
                writeJpeg((Bitmap) data.getExtras().get("data"), file);
                result.add(new LocalMedia(file.getPath()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static File newFile(PictureSelectionModel selection, int index) {
        File dir = new File(appContext.getCacheDir(), "picture_selector");
        dir.mkdirs();
        String suffix = selection != null ? selection.imageFormat : ".jpeg";
        return new File(dir, System.currentTimeMillis() + "_" + index + suffix);
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }
}
