package ru.lorvator.coreapp.api.model;

/**
 * The client's init parameters: the oldest version that may still play, the current one and where
 * to get it, and the stores' public keys.
 */
public class ClientConfig {
    public int min_version;
    public int current_version;
    public String current_version_url;
    public String google_public_key;
    public String yandex_public_key;
}
