/*
 * Holds one page of usage records returned by ApiRequest.getUseRecords inside
 * Response<UsageResponse>. The page wrapper carries total, nowPage and a list of ListBean rows,
 * and each row is a flat set of String values with no parsing or validation.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;
import java.util.List;

/**
 * 使用记录
 */
public class UsageResponse implements Serializable{

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes;
     * changing it makes previously serialized data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -6073309312825055018L;
    private int total;
    /**
     * getUseRecords sends nowPage as a String form field, but the reply's page number is held here
     * as an int.
     */
    private int nowPage;
    /**
     * Stays null until setList is called. getList returns this same reference without copying, so
     * callers must handle null, and any change through one reference is seen by every holder.
     */
    private List<ListBean> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getNowPage() {
        return nowPage;
    }

    public void setNowPage(int nowPage) {
        this.nowPage = nowPage;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * One usage record. Several field names match the form fields that inserUsageRecords sends
     * (frequency, pulse_width, recipel_name, relax_time, shrink_time, train_time), and every
     * value, times included, is kept as a raw String.
     */
    public static class ListBean implements Serializable{
        /**
         * Serialization checks this UID for each ListBean in the list, separately from the outer
         * class's UID.
         */
        private static final long serialVersionUID = 1753156571818242391L;

        private String create_time;
        private String frequency;
        private String nickName;
        private String phone;
        private String pulse_width;
        private String recipel_name;
        private String relax_time;
        private String shrink_time;
        private String train_time;
        private String cure_time;
        private String create_by;
        private String user_id;
        private String user_name;
        /**
         * This is named use_recipel_id, unlike the recipel_id form field that inserUsageRecords
         * sends.
         */
        private String use_recipel_id;


        public String getPulse_width() {
            return pulse_width;
        }

        public void setPulse_width(String pulse_width) {
            this.pulse_width = pulse_width;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getRecipel_name() {
            return recipel_name;
        }

        public void setRecipel_name(String recipel_name) {
            this.recipel_name = recipel_name;
        }

        public String getCreate_by() {
            return create_by;
        }

        public void setCreate_by(String create_by) {
            this.create_by = create_by;
        }

        public String getTrain_time() {
            return train_time;
        }

        public void setTrain_time(String train_time) {
            this.train_time = train_time;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getShrink_time() {
            return shrink_time;
        }

        public void setShrink_time(String shrink_time) {
            this.shrink_time = shrink_time;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getUse_recipel_id() {
            return use_recipel_id;
        }

        public void setUse_recipel_id(String use_recipel_id) {
            this.use_recipel_id = use_recipel_id;
        }

        public String getCure_time() {
            return cure_time;
        }

        public void setCure_time(String cure_time) {
            this.cure_time = cure_time;
        }

        public String getRelax_time() {
            return relax_time;
        }

        public void setRelax_time(String relax_time) {
            this.relax_time = relax_time;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public String getFrequency() {
            return frequency;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

    }
}
