package com.priratix.ganzhixingclient.geo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the service agreement and privacy policy, which the back end serves as a web page.
 */
public class WebHelper {

    public static void openServiceAgreement(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SoapClient.getServerUrl() + "/agreement.html")));
    }
}
