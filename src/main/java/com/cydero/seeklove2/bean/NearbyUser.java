/*
 * Holds one nearby user's id, nickname and greeting flag. Only the flag has a setter, so a
 * greeting can be recorded on the same object.
 */
package com.cydero.seeklove2.bean;

/** A user of the nearby list, as the server names its fields. */
public class NearbyUser {
    private String id;
    private String nickname;
    private int can_say_hi;

    public String getId() { return id; }
    public String getNickname() { return nickname; }
    public int getCan_say_hi() { return can_say_hi; }
    public void setCan_say_hi(int can_say_hi) { this.can_say_hi = can_say_hi; }
}
