/*
 * Volley POST request whose body is a form-encoded string holding the ids to summon, the sender's
 * name and the app version, plus the sender's id and public key when they are present. The
 * constructor percent-encodes the sender values once and looks up the version name from the
 * package manager. getBody joins the ids and builds the payload anew on each call.
 */
package com.brinodex.chat.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Collection;

public class SummonContactsRequest extends StringRequest {
    private final String mFromId;
    private final String mFromName;
    private final Collection<String> mIdsToSummon;
    private final String mPublicKey;
    private final String mVersion;

    public SummonContactsRequest(final String url, final Collection<String> idsToSummon,
            final String fromName, final String fromId, final String fromPublicKey,
            final Response.Listener<String> listener, final Response.ErrorListener errorListener,
            final Context context) {
        super(Method.POST, url, listener, errorListener);
        // A null or empty id becomes null (the key below does the same), so getBody leaves that
        // parameter out entirely.
        mFromId = TextUtils.isEmpty(fromId) ? null : Uri.encode(fromId);
        mFromName = Uri.encode(fromName);
        mIdsToSummon = idsToSummon;
        mPublicKey = TextUtils.isEmpty(fromPublicKey) ? null : Uri.encode(fromPublicKey);
        String version = "";
        try {
            final PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pi.versionName;
        } catch (final Exception e) {
            // keep empty
        }
        mVersion = Uri.encode(version);
    }

    @Override
    public byte[] getBody() {
        final StringBuilder builder = new StringBuilder();
        // Ids are joined with single spaces before encoding, so ids a and b give to=a%20b, and an
        // empty collection gives to= with nothing after it.
        for (final String id : mIdsToSummon) {
            if (builder.length() != 0) {
                builder.append(' ');
            }
            builder.append(id);
        }
        String payload = builder.toString();
        payload = Uri.encode(payload);
        payload = "to=" + payload + "&os=android&build=" + mVersion + "&from_name=" + mFromName;
        if (mFromId != null) {
            payload += "&from_id=" + mFromId;
        }
        if (mPublicKey != null) {
            payload += "&key=" + mPublicKey;
        }

        // Each value in the payload has passed through Uri.encode, so the text is plain ASCII and
        // the default charset produces the same bytes.
        return payload.getBytes();
    }
}
