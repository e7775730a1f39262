package com.seltaza.starring.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for a task's trigger time span: begin and end time as text and the trigger list.
 * Nothing is checked or converted here.
 */
public class TimeTab {

    private String taskBeginTime;
    private String taskEndTime;
    private List<Trriger> trrigerTab = new ArrayList<>();

    public String getTaskBeginTime() {
        return taskBeginTime;
    }

    public void setTaskBeginTime(String taskBeginTime) {
        this.taskBeginTime = taskBeginTime;
    }

    public String getTaskEndTime() {
        return taskEndTime;
    }

    public void setTaskEndTime(String taskEndTime) {
        this.taskEndTime = taskEndTime;
    }

    public List<Trriger> getTrrigerTab() {
        return trrigerTab;
    }

    public void setTrrigerTab(List<Trriger> trrigerTab) {
        this.trrigerTab = trrigerTab;
    }
}
