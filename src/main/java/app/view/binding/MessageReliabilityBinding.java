/*
 * Inflates the reliability screen without a parent and resolves its ten views by id in the
 * constructor. They are exposed as final fields, so the activity can set status texts and click
 * handlers. Unlike the other bindings, no view is checked: a missing id leaves that field null,
 * and the failure appears only when the field is used.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import my.vipchat.app.R;

/**
 * View binding for R.layout.activity_message_reliability.
 */
public final class MessageReliabilityBinding implements ViewBinding {
    public final LinearLayout notificationLayout;
    public final TextView notificationStatusTv;
    public final LinearLayout batteryLayout;
    public final TextView batteryStatusTv;
    public final LinearLayout autoStartLayout;
    public final TextView autoStartStatusTv;
    public final LinearLayout manufacturerLayout;
    public final TextView manufacturerStatusTv;
    public final TextView connectionStatusTv;
    public final LinearLayout testNotificationLayout;
    private final LinearLayout rootView;

    /**
     * All lookups start from the root inside the constructor, so every field is set exactly once
     * before the binding is returned.
     */
    private MessageReliabilityBinding(LinearLayout rootView) {
        this.rootView = rootView;
        notificationLayout = rootView.findViewById(R.id.notificationLayout);
        notificationStatusTv = rootView.findViewById(R.id.notificationStatusTv);
        batteryLayout = rootView.findViewById(R.id.batteryLayout);
        batteryStatusTv = rootView.findViewById(R.id.batteryStatusTv);
        autoStartLayout = rootView.findViewById(R.id.autoStartLayout);
        autoStartStatusTv = rootView.findViewById(R.id.autoStartStatusTv);
        manufacturerLayout = rootView.findViewById(R.id.manufacturerLayout);
        manufacturerStatusTv = rootView.findViewById(R.id.manufacturerStatusTv);
        connectionStatusTv = rootView.findViewById(R.id.connectionStatusTv);
        testNotificationLayout = rootView.findViewById(R.id.testNotificationLayout);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The null parent means layout params from a container are not applied until the caller adds
     * the root. The cast requires the layout's root to be a LinearLayout.
     */
    public static MessageReliabilityBinding inflate(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.activity_message_reliability, null, false);
        return new MessageReliabilityBinding((LinearLayout) view);
    }
}
