/*
 * Wraps the init parameters in the API's coded answer for getInitParams.
 */
package ru.lorvator.coreapp.api.model;

public class ClientConfigMessage extends ApiResponse {
    public ClientConfig data;
}
