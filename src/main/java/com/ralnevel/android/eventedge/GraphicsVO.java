/*
 * Holds one event's graphics settings, filled through its setters. It has four int gradient values
 * for the top, the bottom and the pressed and default button states, a dashboard background
 * string, and two theme ints. It has no logic, and each setter stores its value unchanged.
 */
package com.ralnevel.android.eventedge;

/**
 * Graphics settings of an event, read by BaseDAO.getGraphics.
 */
public class GraphicsVO {
    private int top_gradient_color;
    private int bottom_gradient_color;
    private int btn_pressed_gradient_color;
    private int btn_default_gradient_color;
    private String dashboardBg;
    private int baseTheme;
    private int dashboardTheme;

    public void setTop_gradient_color(int top_gradient_color) {
        this.top_gradient_color = top_gradient_color;
    }

    public void setBottom_gradient_color(int bottom_gradient_color) {
        this.bottom_gradient_color = bottom_gradient_color;
    }

    public void setBtn_pressed_gradient_color(int btn_pressed_gradient_color) {
        this.btn_pressed_gradient_color = btn_pressed_gradient_color;
    }

    public void setBtn_default_gradient_color(int btn_default_gradient_color) {
        this.btn_default_gradient_color = btn_default_gradient_color;
    }

    public void setDashboardBg(String dashboardBg) {
        this.dashboardBg = dashboardBg;
    }

    public void setBaseTheme(int baseTheme) {
        this.baseTheme = baseTheme;
    }

    public void setDashboardTheme(int dashboardTheme) {
        this.dashboardTheme = dashboardTheme;
    }
}
