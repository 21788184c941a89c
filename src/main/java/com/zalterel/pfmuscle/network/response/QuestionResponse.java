/*
 * Gson maps the help reply onto list, one question per ListBean in reply order, with title and
 * content as plain strings.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;
import java.util.List;

/**
 * 系统问题帮助
 */
public class QuestionResponse implements Serializable{

    private static final long serialVersionUID = 4871494342348505735L;
    /**
     * Stays null when the reply has no list, so check before iterating.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One question and its answer.
     */
    public static class ListBean implements Serializable{
        private static final long serialVersionUID = -1258236250502663171L;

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
