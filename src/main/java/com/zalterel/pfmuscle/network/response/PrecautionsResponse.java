/*
 * Gson maps the precautions reply onto list. Each ListBean is a title with its content text, and
 * it cannot be changed after parsing because there are no setters.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;
import java.util.List;

/**
 * 注意事项
 */
public class PrecautionsResponse implements Serializable{

    private static final long serialVersionUID = 42154804008870578L;
    /**
     * Null if the reply carries no list key.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One precaution.
     */
    public static class ListBean implements Serializable{
        private static final long serialVersionUID = 6529471223260032621L;

        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
