/*
 * Gson turns the manual reply into list and keeps the entry order. Each ListBean holds a title,
 * content text and an image path, all as plain strings.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;
import java.util.List;

/**
 * 使用说明
 */
public class ManualResponse implements Serializable{

    private static final long serialVersionUID = 2538962241210786970L;
    /**
     * Null if the reply omits list. An empty JSON array gives an empty list instead.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One manual entry. Field names are the JSON keys.
     */
    public static class ListBean implements Serializable{
        private static final long serialVersionUID = -850406742344445421L;

        private String title;
        private String content;
        private String img_path;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getImg_path() {
            return img_path;
        }
    }
}
