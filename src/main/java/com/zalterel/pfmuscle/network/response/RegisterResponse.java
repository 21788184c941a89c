/*
 * Plain holder for the user profile the backend returns. Gson fills the private fields by name,
 * and PFMuscleApplication keeps the current copy for every screen. Profile edits go through the
 * setters on that shared object. phone has no setter, so only the parser can set it.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;

/**
 * The signed-in user, as login, register, modifyPwd, loginByToken and modifyUserInfo answer it.
 * Field names are the JSON keys.
 */
public class RegisterResponse implements Serializable{

    private static final long serialVersionUID = 3356658258733514549L;
    /**
     * Session token from the reply. setToken lets it be replaced without rebuilding the whole
     * object.
     */
    private String token;
    private String phone;
    private String photo;
    private String nickName;
    private String user_name;
    /**
     * Birthday, length, weight and sex are kept as the strings the backend sends. Nothing here
     * converts or checks them.
     */
    private String birthday;
    private String length;
    private String weight;
    private String sex;
    private String address;
    private String msg_ind;

    /**
     * An empty user: no phone means nobody is signed in.
     */
    public RegisterResponse() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * With no setter, the phone changes after sign-in only when setRegisterResponse replaces the
     * whole object.
     */
    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMsg_ind() {
        return msg_ind;
    }

    public void setMsg_ind(String msg_ind) {
        this.msg_ind = msg_ind;
    }
}
