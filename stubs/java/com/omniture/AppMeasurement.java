/*
 * Stand-in for the analytics SDK class com.omniture.AppMeasurement, which no public registry
 * serves. Only the members the app calls are here. It sends nothing.
 */
package com.omniture;

import android.app.Application;

public class AppMeasurement {
    public String account, visitorID, pageName, currencyCode, events, products;
    public String linkTrackVars, linkTrackEvents, visitorNamespace, dc, trackingServer, trackingServerSecure;
    public String prop2, prop3, prop4, prop6, prop7, prop8, prop13, prop15, prop17, prop18, prop19;
    public String prop26, prop32, prop43, prop47;
    public String eVar2, eVar3, eVar4, eVar6, eVar7, eVar8, eVar13, eVar15, eVar17, eVar26, eVar43, eVar47;
    public boolean debugTracking;

    public AppMeasurement(Application app) {
    }

    /** Would send a page view; the stand-in sends nothing. */
    public void track() {
    }

    /** Would send a link event; the stand-in sends nothing. */
    public void trackLink(String url, String linkType, String linkName) {
    }
}
