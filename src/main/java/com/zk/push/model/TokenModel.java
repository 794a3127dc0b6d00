/*
 * Pairs a push channel code with that channel's token, so a caller knows which vendor issued it.
 * The fields are 0 and null until set.
 */
package com.zk.push.model;

/**
 * 推送通道和它的token
 */
public class TokenModel {

    private int romType;
    private String token;

    public int getRomType() {
        return romType;
    }

    public void setRomType(int romType) {
        this.romType = romType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
