/*
 * Plain user record filled by AppUser. The strings start empty rather than null, and the avatar
 * status starts as "0", so a user that was never parsed can still be displayed.
 */
package com.cydero.seeklove2.bean;

public class User {
    private int id;
    private String nickname = "";
    private int sex;
    private int vipType;
    private String phone = "";
    private String avatarUrl = "";
    private String avatarStatus = "0";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
    public int getVipType() { return vipType; }
    public void setVipType(int vipType) { this.vipType = vipType; }
    /**
     * Any vipType other than 0 counts as VIP.
     */
    public boolean isVip() { return vipType != 0; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getAvatarStatus() { return avatarStatus; }
    public void setAvatarStatus(String avatarStatus) { this.avatarStatus = avatarStatus; }
}
