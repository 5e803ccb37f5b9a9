/*
 * Serializable holder for a token, AKEY, client id and passwd, together with profile fields such
 * as head image URL, nickname, sex, age, sign, industry, company, occupation, city and hobby.
 * Values are stored exactly as set, with no checks.
 */
package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

public class LoginInfo implements Serializable{

    /**
     * No field is transient, so default Java serialization writes every field, including token and
     * passwd.
     */
    private String token;

    private String headUrl;
    /**
     * AKEY is read and written only through getAkey and setAkey, whose spelling differs from the
     * field name.
     */
    private String AKEY;
    private String nickName;
    /**
     * sex and industry are int codes whose meaning is not defined in this class; like age, they
     * are 0 until set.
     */
    private int sex;
    private int age;
    private String sign;
    private int industry;
    private String company;
    private String occupation;
    private String city;
    private String hobby;
    private String clientId;
    private String passwd;

    public String getAkey() {
        return AKEY;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAkey(String akey) {
        AKEY = akey;
    }

    public int getAge() {
        return age;
    }

    public void setIndustry(int industry) {
        this.industry = industry;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompany() {
        return company;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getIndustry() {
        return industry;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getNickName() {
        return nickName;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getHobby() {
        return hobby;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getSex() {
        return sex;
    }

    public String getSign() {
        return sign;
    }

    public String getToken() {
        return token;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getPasswd() {
        return passwd;
    }

    @Override
    public String toString() {
        // Prints token, AKEY and eight profile fields, but leaves out city, hobby, clientId and
        // passwd.
        return "LoginInfo{" +
                "token='" + token + '\'' +
                ", AKEY='" + AKEY + '\'' +
                ", headUrl='" + headUrl + '\'' +
                ", nickName='" + nickName + '\'' +
                ", sex=" + sex +
                ", age=" + age +
                ", sign='" + sign + '\'' +
                ", industry=" + industry +
                ", company='" + company + '\'' +
                ", occupation='" + occupation + '\'' +
                '}';
    }
}
