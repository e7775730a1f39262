/*
 * Mutable bean holding one taskErrExpr string, null until set; UpdateTask keeps one as its tee
 * field.
 */
package com.seltaza.starring.bean;

public class TaskErrExpr {

    private String taskErrExpr;

    public String getTaskErrExpr() {
        return taskErrExpr;
    }

    public void setTaskErrExpr(String taskErrExpr) {
        this.taskErrExpr = taskErrExpr;
    }
}
