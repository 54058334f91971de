package ru.lorvator.coreapp.api.model;

import java.util.ArrayList;

/**
 * One kind of push notification the user can choose: selected is 1 when chosen, 0 when not.
 */
public class Notification {
    public String group;
    public String name;
    public String desc;
    public int selected;
    public ArrayList<NotificationSub> subs;
}
