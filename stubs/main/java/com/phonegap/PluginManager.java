/*
 * Stand-in for PhoneGap's plugin manager (see DroidGap): looks a service up in res/xml/plugins.xml.
 * The stand-in runs no plugin classes, so a call is answered with PhoneGap's JSON result: the error
 * "class not found" for a service that plugins.xml doesn't list, "no result" for one it lists.
 */
package com.phonegap;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class PluginManager {

    private final Context _ctx;

    public PluginManager(Context ctx) {
        _ctx = ctx;
    }

    /**
     * action, callbackId, args and async are ignored. PhoneGap's manager passes them to the plugin
     * it instantiates.
     */
    public String exec(String service, String action, String callbackId, String args, boolean async) {
        if (!hasService(service))
            return "{\"status\":2,\"message\":\"Class not found\"}";

        return "{\"status\":0,\"message\":\"No result\"}";
    }

    private boolean hasService(String service) {
        int id = _ctx.getResources().getIdentifier("plugins", "xml", _ctx.getPackageName());

        if (id == 0)
            return false;

        try {
            XmlResourceParser xml = _ctx.getResources().getXml(id);

            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin") && service.equals(xml.getAttributeValue(null, "name")))
                    return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
