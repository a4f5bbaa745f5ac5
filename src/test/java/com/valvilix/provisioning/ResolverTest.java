/*
 * Checks the DNS route and the address encoding it relies on. The first test has the stub's DNS
 * server answer two unusable TXT strings ahead of the encoded address of its DNS route listener,
 * and expects the request to reach only that listener. The second test traces IpPortEncoding
 * through a round trip and its rejections.
 */
package com.valvilix.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvilix.stubs.ProvisioningStub;

import org.junit.Test;

public class ResolverTest extends StubBase {

    @Test
    public void dnsRouteSendsTheRequestToTheServerItNames() throws Exception {
        stub.extraTxt.add("12345");              // odd length: does not decode
        stub.extraTxt.add("abcdefghijklmnop");   // no digits
        // The TXT answer names a UDP listener that no appfile.txt entry points at, so a request
        // there can only come by the DNS route.
        stub.dnsRouteTransport = ProvisioningStub.UDP;
        startStub();

        new Transport_Type().sendDnsRequest(request());

        await(IncomingInformation.MSG_PROVISIONED);
        assertTrue(stub.log.toString(), stub.log.stream().anyMatch(l -> l.startsWith("udp DNS route: configuration request, wrapped")));
        // No provisioning listener got a request, so the request went only by the DNS route.
        assertFalse(stub.log.toString(), stub.log.stream().anyMatch(l -> l.contains(" provisioning: ")));
    }

    @Test
    public void ipPortEncodingRoundTripAndRejections() {
        String digits = IpPortEncoding.createIpPortProtocol("127.0.0.1", 853, 3);
        assertEquals("2130706433008533", digits);
        byte[] address = digits.getBytes();
        // Both calls rewrite the bytes in place and return whether they did.
        assertTrue(IpPortEncoding.encodeNumber(address));
        assertEquals("0312460700333358", new String(address));
        assertTrue(IpPortEncoding.decodeNumber(address));
        assertEquals("127.0.0.1", IpPortEncoding.findIp(address));
        assertEquals(853, IpPortEncoding.findPort(address));
        assertEquals(3, IpPortEncoding.findProtocol(address));

        // An odd length is refused by both calls, and the bytes stay as they were.
        byte[] odd = "12345".getBytes();
        assertFalse(IpPortEncoding.encodeNumber(odd));
        assertFalse(IpPortEncoding.decodeNumber(odd));
        assertEquals("12345", new String(odd));
        // Ten digits hold only the address, so the port and the protocol come back as -1.
        byte[] shortInput = "2130706433".getBytes();
        assertEquals("127.0.0.1", IpPortEncoding.findIp(shortInput));
        assertEquals(-1, IpPortEncoding.findPort(shortInput));
        assertEquals(-1, IpPortEncoding.findProtocol(shortInput));
        byte[] letters = "abcdefghijklmnop".getBytes();
        assertNull(IpPortEncoding.findIp(letters));
        assertEquals(-1, IpPortEncoding.findPort(letters));
    }
}
