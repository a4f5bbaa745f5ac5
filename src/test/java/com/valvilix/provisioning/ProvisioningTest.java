/*
 * Runs the app's provisioning path against ProvisioningStub on loopback. Requests built by
 * Information go out through Transport_Type or a Send_* class, the stub answers, and the result
 * reaches the collecting handler of StubBase as a message number. Each test fills appfile.txt or
 * the static entry tables of Transport_Type, starts the stub, fires a request and then waits with
 * await for the message it expects. The provisioning classes keep their state in static fields, so
 * a test that makes two attempts clears messages and ignoreMoreReq between them.
 */
package com.valvilix.provisioning;

import static com.valvilix.stubs.ProvisioningStub.HTTP;
import static com.valvilix.stubs.ProvisioningStub.SSL;
import static com.valvilix.stubs.ProvisioningStub.TCP;
import static com.valvilix.stubs.ProvisioningStub.UDP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvilix.bahraincall.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

public class ProvisioningTest extends StubBase {

    @Test
    public void provisionsFromTheFileListAndSavesTheServerList() throws Exception {
        startStub();
        // Two entries, UDP then TCP, each in entry's form host:port:transport; so the first
        // attempt goes to the stub's own listeners.
        writeAppfile(entry(UDP) + entry(TCP) + "\n");

        new Transport_Type().sendInformation(request());

        await(IncomingInformation.MSG_PROVISIONED);
        // The stub puts ", wrapped" in its log line only when the request came as a proxy packet
        // carrying a transaction attribute, so this shows the first request is wrapped.
        assertTrue(stub.log.toString(), stub.log.stream().anyMatch(l -> l.contains("provisioning: configuration request, wrapped, opcode=811571")));
        // The stub's configuration answer lists all four of its listeners in transport order, so
        // the saved list grows from the two entries written above to UDP, TCP, SSL and HTTP.
        assertEquals(entry(UDP) + entry(TCP) + entry(SSL) + entry(HTTP) + "\n", new FileManager(app).getFileData());
        // The balance server is taken from the answer: the stub's balanceTransport defaults to
        // TCP, hence its TCP port and transport number 2.
        assertEquals(HOST, IncomingInformation.balance_ip);
        assertEquals(stub.port(TCP), IncomingInformation.bs_bal_server_port);
        assertEquals(TCP, IncomingInformation.balanceProtocol);
        // The stub's answer carries a BS attempt count of "2", which is expected to end up in the
        // shared preferences.
        assertEquals(2, MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0));
    }

    @Test
    public void packetsAndTheProxyWrapRoundTrip() {
        PacketStructure pack = new PacketStructure();
        byte[] msg = new byte[64];
        pack.prepareMessage(msg, Information.CONFIGURATION_REQUEST_ID);
        pack.addAttribute(Information.DIALER_OPCODE, "811571".getBytes(), msg);
        pack.addAttribute(Information.PIN, "12".getBytes(), msg);
        // Each attribute adds 4 bytes plus its value: the opcode 4 + 6 and the PIN 4 + 2, on top
        // of a 4-byte header. The length field at offset 2 therefore reads 20, the size copied
        // into plain.
        assertEquals(4 + 10 + 6, pack.twoByteToInt(msg, 2));
        assertEquals(0x0201, pack.twoByteToInt(msg, 4));
        byte[] plain = Arrays.copyOf(msg, 20);

        // Encryption works in place and grows the 20 bytes by two; decryption gives the old length
        // back and restores the bytes.
        int length = ProvisioningProxy.encrypt(msg, 20);
        assertEquals(22, length);
        assertEquals(20, ProvisioningProxy.decrypt(msg, length));
        assertArrayEquals(plain, Arrays.copyOf(msg, 20));
        // A 21-byte buffer holds the 20 bytes and one more, short of the 22 that encryption needs,
        // so it returns -1.
        assertEquals(-1, ProvisioningProxy.encrypt(new byte[21], 20));   // no room for the key bytes

        // The proxy packet comes out encrypted, so it is decrypted before its type 1 and its
        // attribute 533 are read; 533 holds the inner packet exactly as passed in.
        byte[] wrapped = ProvisioningProxy.createProxyPacket(plain, "abcd", "811571");
        ProvisioningProxy.decrypt(wrapped, wrapped.length);
        assertEquals(1, pack.twoByteToInt(wrapped, 0));
        assertArrayEquals(plain, IncomingInformation.attributes(wrapped).get(533));

        // the same packet as a server's success answer unwraps to the data
        wrapped[1] = 5;
        // Setting byte 1 to 5 turns the type into the stub's success type. The copy leaves room
        // past the length for the two bytes that encryption adds, since an answer arrives
        // encrypted.
        int wrappedLength = pack.twoByteToInt(wrapped, 2);
        byte[] answer = Arrays.copyOf(wrapped, wrappedLength + 3);
        assertEquals(wrappedLength + 2, ProvisioningProxy.encrypt(answer, wrappedLength));
        // getProxyPacket takes the encrypted answer with its full length and returns the data
        // attribute.
        assertArrayEquals(plain, ProvisioningProxy.getProxyPacket(answer, wrappedLength + 2));
    }

    @Test
    public void fileListSplitsIntoUdpAndOtherEntries() throws Exception {
        startStub();
        // UDP entries go to detailsUdp and all others to detailsElse, each rewritten as
        // host:port;transport in file order, as the asserts below check.
        writeAppfile(entry(UDP) + entry(TCP) + entry(UDP) + entry(HTTP) + "\n");

        new Transport_Type().sendInformation(request());

        assertEquals(2, Transport_Type.countIndex);
        assertEquals(2, Transport_Type.countIndexElse);
        assertEquals(HOST + ":" + stub.port(UDP) + ";1", Transport_Type.detailsUdp[1]);
        assertEquals(HOST + ":" + stub.port(TCP) + ";2", Transport_Type.detailsElse[0]);
        assertEquals(HOST + ":" + stub.port(HTTP) + ";4", Transport_Type.detailsElse[1]);
        // Lets the provisioning started above finish before teardown closes the stub.
        await(IncomingInformation.MSG_PROVISIONED);
    }

    @Test
    public void packTypeFollowsTheReachabilityChecks() throws Exception {
        startStub();
        int closed = closedPort();
        // The checks keep their results in static fields, so these are cleared first.
        DetectMobile.test1 = DetectMobile.test2 = false;
        DetectMobile.counterGoo = 0;
        // The stub's HTTP listener answers a request without a body with 400, so this URL gets a
        // reply. failingGoogle points at a port nothing listens on.
        DetectMobile answering = new DetectMobile("http://" + HOST + ":" + stub.port(HTTP) + "/");
        DetectMobile failingGoogle = new DetectMobile("http://" + HOST + ":" + closed + "/google");
        answering.run();
        // The answered check leaves continueProcess false. The failed one sets test1, keeps test2
        // false, sets continueProcess and raises counterGoo to 1.
        assertTrue(!DetectMobile.continueProcess);
        failingGoogle.run();
        assertTrue(DetectMobile.test1 && !DetectMobile.test2 && DetectMobile.continueProcess);
        assertEquals(1, DetectMobile.counterGoo);
        new DetectRoot().run();

        // A mobile network replaces the WIFI of Start.device, so the request below is built on a
        // mobile connection.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        Information.onceDone = true;   // the checks above stand for the ones the first request starts
        Information information = new Information(app);
        request(information);
        // built again by the same object, now with the prov name: it needs more room than the first
        byte[] request = information.createInformation(true, "1.0.0", "prov".repeat(40), "1", app.getPackageName());
        // The request is decrypted twice: first the proxy packet, then the inner packet held in
        // its attribute 533.
        ProvisioningProxy.decrypt(request, request.length);
        byte[] data = IncomingInformation.attributes(request).get(533);
        ProvisioningProxy.decrypt(data, data.length);
        Map<Integer, byte[]> attributes = IncomingInformation.attributes(data);

        // These three values are expected to follow from the mobile network, the two checks and
        // DetectRoot's result.
        assertEquals("2", new String(attributes.get(Information.DIALER_INTERNET)));
        assertEquals(String.valueOf(Information.PACK_TYPE_SOCIAL), new String(attributes.get(Information.ATTR_TYPE_PACK_TYPE)));
        assertEquals(String.valueOf(DetectRoot.isRooted), new String(attributes.get(Information.ATTR_TYPE_IS_ROOTED_VALUE)));
    }

    @Test
    public void bsAddressInTheAnswerLeadsToTheBsRequest() throws Exception {
        // Port 0 makes the stub open a BS listener on a free port and write it back into bsPort.
        // Provisioning answers then name that listener, while the BS answer itself does not.
        stub.bsPort = 0;
        stub.bsTransport = HTTP;
        startStub();
        writeAppfile(entry(TCP) + "\n");

        new Transport_Type().sendInformation(request());

        await(IncomingInformation.MSG_PROVISIONED);
        // The line has no ", wrapped", so the BS request reaches the stub's HTTP BS listener
        // unwrapped.
        assertTrue(stub.log.toString(), stub.log.stream().anyMatch(l -> l.startsWith("http BS: configuration request, opcode")));

        // a BS address whose attempts all failed is taken again by the next BS request
        messages.clear();
        IncomingInformation.ignoreMoreReq = false;
        byte[] request = Information.rebuiltInfo();
        // The first attempt goes to a closed port and must post message 14 before the second
        // attempt, to the stub's TCP listener, provisions.
        new Send_Tcp(request, HOST, closedPort(), false, true, false).run();
        await(14);
        new Send_Tcp(request, HOST, stub.port(TCP), false, true, false).run();
        await(IncomingInformation.MSG_PROVISIONED);
    }

    @Test
    public void failedAttemptMovesOnToTheNextEntry() throws Exception {
        startStub();
        int closed = closedPort();
        byte[] request = request();
        // One other entry is left, pointing at the stub's TCP listener, for the failing attempt
        // below to move on to.
        Transport_Type.detailsElse[0] = HOST + ":" + stub.port(TCP) + ";2";
        Transport_Type.countIndexElse = 1;
        Transport_Type.updateDetails = true;
        new Timer(null, null, 0).run();   // the attempt outlived its watchdog

        // The connection is refused at the closed port. The test expects message 13, then
        // provisioning through the entry set above, unwrapped as the log shows.
        new Send_Tcp(request, HOST, closed, false, false, false).run();

        await(13);
        await(IncomingInformation.MSG_PROVISIONED);
        assertTrue(stub.log.toString(), stub.log.stream().anyMatch(l -> l.startsWith("tcp provisioning: configuration request, opcode")));

        // a UDP attempt moves on to the file's next UDP entry
        messages.clear();
        IncomingInformation.ignoreMoreReq = false;
        // The UDP counterpart: a failed datagram attempt is expected to go on to the single entry
        // placed in detailsUdp.
        Transport_Type.detailsUdp[0] = HOST + ":" + stub.port(UDP) + ";1";
        Transport_Type.countIndex = 1;
        Transport_Type.updateDetailsUdp = true;

        new Send_Udp(request, HOST, closed, false, false, false).run();

        await(IncomingInformation.MSG_PROVISIONED);
        assertTrue(stub.log.toString(), stub.log.stream().anyMatch(l -> l.startsWith("udp provisioning: configuration request, opcode")));
    }
}
