package ru.lorvator.coreapp.api;

import retrofit.RestAdapter;

import ru.lorvator.coreapp.util.Configuration;

/**
 * Retrofit client of the game's API, at the address the configuration holds under "api.url".
 */
public class RestClient {
    private final ApiService apiService;

    public RestClient() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Configuration.getString("api.url"))
                .build();
        apiService = restAdapter.create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
