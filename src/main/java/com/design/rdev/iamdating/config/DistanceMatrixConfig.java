package com.design.rdev.iamdating.config;

/**
 * Base address of the Distance Matrix web service. A run points it at another server with the
 * system property distance_matrix_url.
 */
public class DistanceMatrixConfig {

    public static String requestUrl() {
        return System.getProperty("distance_matrix_url", "https://maps.googleapis.com/maps/api/distancematrix/json?");
    }
}
