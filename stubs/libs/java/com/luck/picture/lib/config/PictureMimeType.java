// Stand-in for PictureSelector (com.luck.picture.lib), which no registry serves.
// The media kind a selection asks for (only images here) and the image file suffix.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static final String JPEG = ".jpeg";

    private static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
