/*
 * Stand-in for the old PhoneGap (Android) activity, which no registry serves: only the members that
 * SmartheartActivity uses. It hosts the web app in a WebView, shows a splash screen while a URL is
 * loading, shows error dialogs, and answers the page's bridge calls through a plugin manager and a
 * polling callback queue.
 */
package com.phonegap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.webkit.WebView;

import java.util.HashMap;

public class DroidGap extends Activity {

    protected WebView appView;

    public PluginManager pluginManager;

    public CallbackServer callbackServer;

    private final HashMap<String, Integer> _integerProperties = new HashMap<String, Integer>();

    private LinearLayout _root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pluginManager = new PluginManager(this);
        callbackServer = new CallbackServer();
    }

    /**
     * Creates the WebView inside a parent layout and shows it.
     */
    public void init() {
        _root = new LinearLayout(this);
        _root.setOrientation(LinearLayout.VERTICAL);
        _root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        appView = new WebView(this);
        appView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F));
        appView.getSettings().setJavaScriptEnabled(true);
        _root.addView(appView);

        setContentView(_root);
    }

    /**
     * Values go into a private map and only "splashscreen" is ever read. PhoneGap's DroidGap
     * instead puts them into the activity's intent extras.
     */
    public void setIntegerProperty(String name, int value) {
        _integerProperties.put(name, value);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    /**
     * Shows the "splashscreen" drawable for the given time, then loads the URL.
     */
    public void loadUrl(final String url, int millis) {
        Integer splash = _integerProperties.get("splashscreen");

        if (splash == null) {
            loadUrl(url);
            return;
        }

        final ImageView splashView = new ImageView(this);
        splashView.setImageResource(splash);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F));
        _root.addView(splashView, 0);
        appView.setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _root.removeView(splashView);
                appView.setVisibility(View.VISIBLE);
                loadUrl(url);
            }
        }, millis);
    }

    /**
     * The dialog is built and shown on the calling thread, so this must be called on the main
     * thread. PhoneGap's DroidGap wraps the same work in runOnUiThread.
     */
    public void displayError(String title, String message, String button, final boolean exit) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (exit)
                            finish();
                    }
                })
                .show();
    }
}
