/*
 * onHandleWork runs on JobIntentService's background thread. It reads the URI extra, lets
 * PushUtils.isShowIamUri decide whether to act on it, and hands the decoded html to
 * InAppMessageLauncher wrapped in an InAppAction.
 */
package com.evdenor.manager;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.evdenor.manager.inapp.InAppAction;

/**
 * Shows the in-app message carried by the "evdenor_uri" show_iam URI (its html= parameter).
 */
public class EvdeNorUrlHandlerService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        String uri = intent.getStringExtra("evdenor_uri");
        Logger.verbose("PIOUHS oHW uri: " + uri);
        // A missing or empty extra ends the work with nothing shown.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        // html= is form-encoded (URLEncoder in InAppManager), so it is read with '+' as a space
        Uri showIam = Uri.parse(uri);
        String html = PushUtils.isShowIamUri(getApplicationContext(), showIam) ? showIam.getQueryParameter("html") : null;
        if (!TextUtils.isEmpty(html)) {
            new InAppMessageLauncher(getApplicationContext()).showInAppMessage(new InAppAction(html));
        }
    }
}
