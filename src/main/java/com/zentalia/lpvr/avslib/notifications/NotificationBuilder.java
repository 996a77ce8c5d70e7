/*
 * Holds a count starting at zero and an empty list of NotificationCompat actions, and declares no
 * methods.
 */
package com.zentalia.lpvr.avslib.notifications;

import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class NotificationBuilder {

    int count = 0;
    List<NotificationCompat.Action> actions = new ArrayList<>();

}
