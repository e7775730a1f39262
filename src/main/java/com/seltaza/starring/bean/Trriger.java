/*
 * Mutable bean wrapping one string field, which stays null until setTrriger assigns it.
 */
package com.seltaza.starring.bean;

public class Trriger {
    private String trriger;

    public String getTrriger() {
        return trriger;
    }

    public void setTrriger(String trriger) {
        this.trriger = trriger;
    }
}
