// Stand-in for PictureSelector (com.luck.picture.lib), which no registry serves.
// The request code the app uses for a picture selection.
package com.luck.picture.lib.config;

public final class PictureConfig {

    public static final int CHOOSE_REQUEST = 1001;

    private PictureConfig() {
    }
}
