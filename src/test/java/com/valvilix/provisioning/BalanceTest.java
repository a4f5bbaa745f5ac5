/*
 * Provisions once over TLS against the stub, then checks three balance answers: a balance, a
 * refusal, and a balance through a proxy after a second provisioning answer names one. Each check
 * stores the PIN and password in preferences the way the activity does. It then waits for the
 * matching handler message and ends the slot loop before the next check.
 */
package com.valvilix.provisioning;

import static com.valvilix.stubs.ProvisioningStub.SSL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvilix.bahraincall.MainActivity;

import org.junit.Test;

public class BalanceTest extends StubBase {

    private final Information information = new Information();   // one for every balance check

    @Test
    public void balanceShownDirectThroughTheProxyAndRefused() throws Exception {
        stub.balanceTransport = SSL;
        startStub();
        byte[] request = request();
        // run is called directly, so the provisioning exchange happens on the test thread.
        new Send_SSL(request, HOST, stub.port(SSL), false, false, false).run();
        await(IncomingInformation.MSG_PROVISIONED);

        assertEquals("12.50 USD", checkBalance("1234", "secret", IncomingInformation.MSG_BALANCE));
        assertTrue(stub.log.toString(), stub.log.contains("ssl provisioning: balance request, pin=1234, balance 12.50 USD"));

        assertEquals("Wrong PIN or password", checkBalance("1234", "wrong", IncomingInformation.MSG_BALANCE_REFUSED));

        // an answer that names a balance proxy: the request goes wrapped and the answer is unwrapped
        stub.balanceProxy = true;
        // The first provisioning set ignoreMoreReq; clearing it lets the second answer, the one
        // naming the proxy, be taken instead of skipped.
        IncomingInformation.ignoreMoreReq = false;
        new Send_SSL(request, HOST, stub.port(SSL), false, false, false).run();
        assertTrue(IncomingInformation.BalProxyFlag);
        assertEquals("0.75 USD", checkBalance("5678", "letmein", IncomingInformation.MSG_BALANCE));
        assertTrue(stub.log.toString(), stub.log.contains("ssl provisioning, wrapped: balance request, pin=5678, balance 0.75 USD"));
    }

    private Object checkBalance(String pin, String password, int what) throws InterruptedException {
        MainActivity.sharedpreferences.edit().putString("pref_key_username", pin).putString("pref_key_password", password).apply();
        // Cleared so that await sees only this request's message.
        messages.clear();
        information.sendBalanceRequest();
        Object shown = await(what).obj;
        endBalanceSlots();   // before the next request
        // Left false so the next request's loop does not break at its first slot.
        IncomingInformation.stopBalanceRequest = false;
        return shown;
    }
}
