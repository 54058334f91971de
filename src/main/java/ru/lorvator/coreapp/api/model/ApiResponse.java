package ru.lorvator.coreapp.api.model;

/**
 * The answer of a call that returns no data: code 0 is success.
 */
public class ApiResponse {
    public int code;
}
