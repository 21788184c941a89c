/*
 * Gson fills url, the uploaded file's address, from the reply. It stays null if the key is absent.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;

/**
 * 上传文件的地址
 */
public class FileUploadResponse implements Serializable{

    private static final long serialVersionUID = -2258013450727380448L;
    private String url;

    public String getUrl() {
        return url;
    }
}
