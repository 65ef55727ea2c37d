/*
 * Stand-in for PhoneGap's callback server (see DroidGap): no socket server, the page polls. It keeps
 * the queue of JavaScript statements that the page reads through "gap_poll:".
 */
package com.phonegap;

import java.util.LinkedList;
import java.util.UUID;

public class CallbackServer {

    private final LinkedList<String> _javascript = new LinkedList<String>();

    private String _token = UUID.randomUUID().toString();

    public synchronized void sendJavascript(String statement) {
        _javascript.add(statement);
    }

    /**
     * The next queued statement, or null when there is none.
     */
    public synchronized String getJavascript() {
        return _javascript.poll();
    }

    public boolean usePolling() {
        return true;
    }

    public synchronized void restartServer() {
        _javascript.clear();
        _token = UUID.randomUUID().toString();
    }

    /**
     * Always 0 because no socket is opened, whereas PhoneGap's server returns the port it listens
     * on.
     */
    public int getPort() {
        return 0;
    }

    public synchronized String getToken() {
        return _token;
    }
}
