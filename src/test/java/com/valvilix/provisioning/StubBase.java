/*
 * Gives each test a Robolectric application set up as the device of Start.device, a new
 * ProvisioningStub, and a replacement for MainActivity's handler that collects messages. A test
 * sets the stub's options, calls startStub, builds requests with request and blocks on await,
 * which runs the main looper until a message or a condition shows up. After each test the balance
 * threads are stopped and the stub's sockets are closed.
 */
package com.valvilix.provisioning;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.valvilix.bahraincall.MainActivity;
import com.valvilix.stubs.ProvisioningStub;
import com.valvilix.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device, the stub on loopback and MainActivity's handler, with the provisioning state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubBase {

    protected static final String HOST = ProvisioningStub.HOST;
    /**
     * JUnit builds the class once per test method, so each test gets its own stub, whose options
     * can be set until startStub runs.
     */
    protected final ProvisioningStub stub = new ProvisioningStub();
    protected final List<Message> messages = new ArrayList<>();
    protected Application app;

    @Before
    public void setUpDevice() {
        // The provisioning classes keep their state in static fields that outlive a test, so every
        // test starts from these values.
        Transport_Type.onceList = false;
        Transport_Type.provInfo = null;
        Transport_Type.updateDetails = Transport_Type.updateDetailsUdp = false;
        Transport_Type.counterUdpProv = Transport_Type.counterProvElse = 0;
        Transport_Type.triedDetailsUdp.clear();
        Transport_Type.triedDetailsElse.clear();
        Transport_Type.balanceThreadRunning = Transport_Type.balanceSlotRestart = 0;
        Send_Tcp.bsInProgress.clear();
        Send_Http.bsInProgress.clear();
        Send_Udp.bsInProgress.clear();
        Timer.timeOut = false;
        IncomingInformation.ignoreMoreReq = IncomingInformation.BalProxyFlag = false;
        IncomingInformation.stopBalanceRequest = false;

        app = RuntimeEnvironment.getApplication();
        Start.device(app);
        MainActivity.conProv = app;
        MainActivity.sharedpreferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Each message is copied because the looper recycles the original once handleMessage
        // returns.
        MainActivity.handler_ = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void stopStub() throws InterruptedException {
        IncomingInformation.ignoreMoreReq = true;
        endBalanceSlots();
        stub.stop();
    }

    protected void endBalanceSlots() throws InterruptedException {
        // Asks the balance threads to stop, then waits up to 30 seconds for Transport_Type's count
        // of them to reach 0, failing the test otherwise.
        IncomingInformation.stopBalanceRequest = true;
        await(() -> Transport_Type.balanceThreadRunning == 0, "end of the balance slots");
    }

    /** Starts the stub with the choices the test set, and points dnsjava at it. */
    protected void startStub() throws Exception {
        stub.start();
        // dnsjava reads the dns.server property when its resolver configuration is refreshed.
        // Lookup.refreshDefault then rebuilds the default resolver, so lookups go to the stub's
        // DNS port.
        System.setProperty("dns.server", HOST + ":" + stub.dnsPort());
        ResolverConfig.refresh();
        Lookup.refreshDefault();
    }

    protected void writeAppfile(String entries) throws Exception {
        // Mode 0 is MODE_PRIVATE, so the file is replaced rather than appended to.
        try (FileOutputStream out = app.openFileOutput(FileManager.FILE_NAME, 0)) {
            out.write(entries.getBytes());
        }
    }

    protected String entry(int transport) {
        return HOST + ":" + stub.port(transport) + ":" + transport + ";";
    }

    /** A loopback port that nothing listens on. */
    protected static int closedPort() throws Exception {
        // The port is bound, read and released, so a connection to it is refused unless something
        // else takes it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** MainActivity's request: wrapped, with the permission a user grants. */
    protected byte[] request() {
        return request(new Information(app));
    }

    protected byte[] request(Information information) {
        // The permission is granted before the request is built, as after a user's consent. The
        // null argument is the prov name, which packTypeFollowsTheReachabilityChecks replaces with
        // a long value.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return information.createInformation(true, "1.0.0", null, "1", app.getPackageName());
    }

    /** Runs the screen's messages until one of this number has come. */
    protected Message await(int what) throws InterruptedException {
        await(() -> messages.stream().anyMatch(m -> m.what == what), "message " + what);
        // Returns the first message with that number, even if others came before it.
        return messages.stream().filter(m -> m.what == what).findFirst().get();
    }

    protected void await(BooleanSupplier done, String what) throws InterruptedException {
        // Every 50 ms the main looper is idled so that posted messages reach the handler. If the
        // condition is still false after 30 seconds, the test fails.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        fail("no " + what);
    }
}
