package com.melvalor.android.internal;

import android.view.View;

import androidx.annotation.Nullable;

/** A plain alert view with a subject and a body, shown on the resumed activity. */
class Alert {
    static final String VIEW_TAG = "melvalor_alert";

    private final String subject;
    private final String body;
    @Nullable
    private View view;

    Alert(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public void showView() {
        final AppLifecycleManager lifecycle = DependencyManager.getAppLifecycleManager();
        view = InAppMessage.addTaggedView(lifecycle == null ? null : lifecycle.getResumedActivity(), VIEW_TAG, subject, body);
    }

    public void removeView() {
        InAppMessage.removeFromParent(view);
        view = null;
    }
}
