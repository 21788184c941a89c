/*
 * Gson reads the quick-guide reply into list, one ListBean per entry in reply order. Gson sets the
 * private fields directly, so no setters are needed.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;
import java.util.List;

/**
 * 快速向导使用说明
 */
public class GuideResponse implements Serializable{

    private static final long serialVersionUID = 9215771195259370457L;
    /**
     * Null when the reply has no list key, so callers must check before iterating.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One quick-guide entry. Field names are the JSON keys.
     */
    public static class ListBean implements Serializable{
        private static final long serialVersionUID = -7870768920708998221L;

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
