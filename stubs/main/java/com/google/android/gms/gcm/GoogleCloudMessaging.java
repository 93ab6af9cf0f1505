package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (not served here): only the token scope
 * the app asks for.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
