/*
 * Holds one product-question answer, filled through setters after the no-argument constructor;
 * every field starts null, and the points value is a String, so any arithmetic on it needs parsing
 * first.
 */
package com.ralnevel.android.eventedge.gamification;

/**
 * One answer of a product-question task: its redeem code, text and points.
 */
public class GMProductQuestionAnsVO {
    private String codeId;
    private String desc;
    private String point;

    public GMProductQuestionAnsVO() {
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }
}
