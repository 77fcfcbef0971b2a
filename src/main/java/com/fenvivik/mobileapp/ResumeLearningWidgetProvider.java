/*
 * Widget for the widget/resume-learning list, passing mode 1.
 */
package com.fenvivik.mobileapp;

public class ResumeLearningWidgetProvider extends LearningWidgetProvider {
    public ResumeLearningWidgetProvider() {
        super("widget/resume-learning", 1);
    }
}
