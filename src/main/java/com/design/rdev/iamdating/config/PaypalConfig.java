package com.design.rdev.iamdating.config;

/**
 * The client id is private static final, so only code inside this class can read it.
 */
public class PaypalConfig {

    // variable to hold paypal client_id
    private static final String PAYPAL_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";
}
