// Stand-in for PictureSelector (com.luck.picture.lib), which no registry serves.
// One picked image: the readable local file holding it.
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String compressPath;

    public LocalMedia(String compressPath) {
        this.compressPath = compressPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
