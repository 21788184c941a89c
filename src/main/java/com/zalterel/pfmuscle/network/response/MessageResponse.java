/*
 * Gson reads the message-list reply into list, one ListBean per message in reply order. Since
 * there are no setters, Gson sets the private fields directly.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;
import java.util.List;

/**
 * 消息列表
 */
public class MessageResponse implements Serializable{

    private static final long serialVersionUID = 2960937837307674079L;
    /**
     * Null when the key is absent.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One message. Field names are the JSON keys.
     */
    public static class ListBean implements Serializable{
        private static final long serialVersionUID = 1559504848424688122L;

        /**
         * Kept as the string the server sends. Nothing here parses it into a date.
         */
        private String time;
        private String title;
        private String img_path;
        private String html_path;

        public String getTime() {
            return time;
        }

        public String getTitle() {
            return title;
        }

        public String getImg_path() {
            return img_path;
        }

        public String getHtml_path() {
            return html_path;
        }
    }
}
