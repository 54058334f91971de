package ru.lorvator.coreapp.api.model;

import java.util.ArrayList;

/**
 * The user's notifications; code -1 when there are none for the user.
 */
public class NotificationMessage extends ApiResponse {
    public ArrayList<Notification> data;
}
