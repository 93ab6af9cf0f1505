package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID (not served here). The instance id is random, made
 * once per install and kept in the app's preferences with its creation time; a token is derived
 * from that id, the sender and the scope, with no server involved.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";
    private static final String KEY_CREATION_TIME = "creation_time";

    private final String mId;
    private final long mCreationTime;

    public static synchronized InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).putLong(KEY_CREATION_TIME, System.currentTimeMillis()).commit();
        }
        return new InstanceID(id, prefs.getLong(KEY_CREATION_TIME, 0L));
    }

    private InstanceID(String id, long creationTime) {
        mId = id;
        mCreationTime = creationTime;
    }

    public String getId() {
        return mId;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String seed = mId + "|" + authorizedEntity + "|" + scope;
        return mId + ":" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
