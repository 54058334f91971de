/*
 * A named sub-option inside a Notification's subs list, with its own selected flag.
 */
package ru.lorvator.coreapp.api.model;

public class NotificationSub {
    public String name;
    public int selected;
}
