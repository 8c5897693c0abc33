/*
 * Keeps only the latest array given to the setter; nothing here reads it back.
 */
package com.dravania.sharelens.net;

/**
 * Holder for the last JPEG picture. Nothing in the app creates one, so it stays unused.
 */
public class Httpd {

    private byte[] lastJpgImg;

    public void setLastJpgImg(byte[] b) {
        this.lastJpgImg = b;
    }
}
