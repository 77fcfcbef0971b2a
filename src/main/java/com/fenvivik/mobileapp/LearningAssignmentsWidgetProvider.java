/*
 * Widget for the widget/learning-assignments list, passing mode 2.
 */
package com.fenvivik.mobileapp;

public class LearningAssignmentsWidgetProvider extends LearningWidgetProvider {
    public LearningAssignmentsWidgetProvider() {
        super("widget/learning-assignments", 2);
    }
}
