/*
 * Holds one gamification task, populated field by field through setters after the no-argument
 * constructor, so any value not set stays null, 0 or false. Points, featured and the start, end
 * and completion times are kept as strings rather than numbers or dates. The product answers list
 * is attached separately and stays null for a task where it is never set.
 */
package com.ralnevel.android.eventedge.gamification;

import java.util.ArrayList;
import java.util.List;

/**
 * One gamification task (gmfn_task_master) with its completion state and, for product questions,
 * the answers.
 */
public class GamificationVO {
    private int gmfn_task_id;
    private String task_name;
    private String task_description;
    private String image;
    private String start_time;
    private String end_time;
    private String featured;
    private String point_value;
    private String completedOn;
    /**
     * Plain flag, false until setFromCompleted(true) is called; nothing in this class derives it
     * from completedOn.
     */
    private boolean fromCompleted;
    /**
     * Null until setProductAnswersList runs; the getter returns the stored list itself, not a
     * copy.
     */
    private List<GMProductQuestionAnsVO> productAnswersList;

    public GamificationVO() {
    }

    public int getGmfn_task_id() {
        return gmfn_task_id;
    }

    public void setGmfn_task_id(int gmfn_task_id) {
        this.gmfn_task_id = gmfn_task_id;
    }

    public String getTask_name() {
        return task_name;
    }

    public void setTask_name(String task_name) {
        this.task_name = task_name;
    }

    public String getTask_description() {
        return task_description;
    }

    public void setTask_description(String task_description) {
        this.task_description = task_description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getPoint_value() {
        return point_value;
    }

    public void setPoint_value(String point_value) {
        this.point_value = point_value;
    }

    public String getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(String completedOn) {
        this.completedOn = completedOn;
    }

    public boolean isFromCompleted() {
        return fromCompleted;
    }

    public void setFromCompleted(boolean fromCompleted) {
        this.fromCompleted = fromCompleted;
    }

    public List<GMProductQuestionAnsVO> getProductAnswersList() {
        return productAnswersList;
    }

    /**
     * Accepts only an ArrayList although the field is a List, and keeps the caller's list object.
     */
    public void setProductAnswersList(ArrayList<GMProductQuestionAnsVO> productAnswersList) {
        this.productAnswersList = productAnswersList;
    }
}
