package com.welremex.Smartheart;

import static com.welremex.Smartheart.EcgServerSessionTest.await;
import static com.welremex.Smartheart.EcgServerSessionTest.shNative;
import static com.welremex.Smartheart.EcgServerSessionTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HybridServerRulesTest {

    private final EcgServerStandIn server;
    private SmartheartActivity activity;

    public HybridServerRulesTest() throws Exception {
        server = new EcgServerStandIn();
    }

    @After
    public void stop() {
        server.close();
    }

    private JSInterface start() {
        activity = startApp(false);
        JSInterface js = shNative(activity);
        js.setEcgWebServiceUrl("https://" + server.address());
        return js;
    }

    @Test
    public void withoutAServerUrlTheSessionFailsAtOnce() {
        activity = startApp(false);
        shNative(activity).initServerSession("en-US", "cust", "onInit", "onFailed");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:if(window.onFailed)onFailed();", shadowOf(activity.getAppView()).getLastLoadedUrl());
        assertEquals(Collections.emptyList(), server.messages());
    }

    @Test
    public void aReplyWithoutReturnCodeIsOk() throws Exception {
        server.answer(20, -1);
        start().sendSymptoms(null, true, "onSent", "onNotSent", 1, "");

        assertEquals("onSent();", await(activity, "onSent"));
        assertEquals(Collections.singletonList(20), server.messages());
    }

    @Test
    public void serverErrorsAreRetriedThenTheSessionFails() throws Exception {
        // Code 2 on message 10 leads to six requests in all before onFailed.
        server.answer(10, 2);
        start().initServerSession("en-US", "cust", "onInit", "onFailed");

        assertEquals("onFailed();", await(activity, "onFailed"));
        assertEquals(Collections.nCopies(6, 10), server.messages());
    }

    @Test
    public void badParamsAreRetriedThenTheSymptomsFail() throws Exception {
        // Code 3 is handled the same way: six requests, then onNotSent.
        server.answer(20, 3);
        start().sendSymptoms(new String[] { "4" }, false, "onSent", "onNotSent", 1, "");

        assertEquals("onNotSent();", await(activity, "onNotSent"));
        assertEquals(Collections.nCopies(6, 20), server.messages());
    }

    @Test
    public void packetValuesAreEscapedWhileReadyFragmentsPass() {
        Context ctx = RuntimeEnvironment.getApplication();

        // Plain values are XML-escaped, quotes and apostrophes included, and DeviceId is written
        // as null here.
        assertEquals("<HybridPacket><Message>21</Message><Data><DeviceId>null</DeviceId><DebugPacket>a&lt;b &amp; &quot;c&apos;</DebugPacket></Data></HybridPacket>",
                new HybridServerPacket(ctx, HybridServerPacket.SET_DEBUG_PACKET, new String[] { "a<b & \"c'" }).getXml());
        // Config data is inserted as given: the line break, the tags and the already escaped &amp;
        // all pass through unchanged.
        assertEquals("<HybridPacket><Message>15</Message><Data>\r\n<Ver>1 &amp; 2</Ver></Data></HybridPacket>",
                new HybridServerPacket(ctx, HybridServerPacket.SET_DEVICE_CONFIG_DATA, new String[] { "\r\n<Ver>1 &amp; 2</Ver>" }).getXml());
    }
}
