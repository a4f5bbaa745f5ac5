/*
 * Stand-in for the device: starts the app as a user would, under Robolectric, against the stub
 * server of ProvisioningStub on loopback. It writes appfile.txt with entries pointing at the stub,
 * points dnsjava at the stub (dns.server), launches MainActivity, grants READ_PHONE_STATE when asked,
 * prints each status line the screen shows, and, given a PIN and a password, types them in and
 * presses Balance. Options (README): the transports of appfile.txt (udp tcp ssl http), --bs T,
 * --proxy, --balance T, --dns-route T, --txt S, --delay S, --pin P --password W.
 */
package com.valvilix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valvilix.bahraincall.MainActivity;
import com.valvilix.bahraincall.R;
import com.valvilix.provisioning.FileManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println("start failed: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private TextView status;
    private String shown = "";

    @Test
    public void start() throws Exception {
        ProvisioningStub stub = new ProvisioningStub();
        List<Integer> transports = new ArrayList<>();
        String pin = null, password = null;
        for (Iterator<String> args = Arrays.asList(System.getProperty("start.args", "").trim().split("\\s+")).iterator(); args.hasNext(); ) {
            String arg = args.next();
            switch (arg) {
                case "": break;
                case "--bs": stub.bsPort = 0; stub.bsTransport = transport(args.next()); break;
                case "--proxy": stub.balanceProxy = true; break;
                case "--balance": stub.balanceTransport = transport(args.next()); break;
                case "--dns-route": stub.dnsRouteTransport = transport(args.next()); break;
                case "--txt": stub.extraTxt.add(args.next()); break;
                case "--delay": stub.delaySeconds = Integer.parseInt(args.next()); break;
                case "--pin": pin = args.next(); break;
                case "--password": password = args.next(); break;
                default: transports.add(transport(arg));
            }
        }
        if (transports.isEmpty())
            transports.addAll(Arrays.asList(ProvisioningStub.UDP, ProvisioningStub.TCP));
        stub.start();

        Application app = RuntimeEnvironment.getApplication();
        StringBuilder entries = new StringBuilder();
        for (int transport : transports)
            entries.append(ProvisioningStub.HOST).append(':').append(stub.port(transport)).append(':').append(transport).append(';');
        try (FileOutputStream out = app.openFileOutput("appfile.txt", 0)) {
            out.write((entries + "\n").getBytes());
        }
        System.out.println("appfile.txt: " + entries);
        System.setProperty("dns.server", ProvisioningStub.HOST + ":" + stub.dnsPort());
        device(app);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        status = activity.findViewById(R.id.status);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("asked for " + String.join(", ", request.requestedPermissions) + ": granted");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        String provisioned = activity.getString(R.string.provisioned);
        if (!watch(provisioned::equals, 60))
            throw new AssertionError("not provisioned");
        if (pin != null) {
            ((EditText) activity.findViewById(R.id.pin)).setText(pin);
            ((EditText) activity.findViewById(R.id.password)).setText(password == null ? "" : password);
            System.out.println("typed the PIN and password, pressed Balance");
            activity.findViewById(R.id.balance).performClick();
            if (!watch(text -> !text.equals(provisioned), 30))
                throw new AssertionError("no balance shown");
        }
        System.out.println("appfile.txt now: " + new FileManager(app).getFileData().trim());
        controller.pause().stop().destroy();
        stub.stop();
    }

    /** The device: on WIFI (no reachability checks leave the machine), with an IMEI. */
    public static void device(Application app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
    }

    private static int transport(String name) {
        int transport = Arrays.asList(ProvisioningStub.TRANSPORT_NAMES).indexOf(name);
        if (transport < 1)
            throw new IllegalArgumentException("not a transport: " + name);
        return transport;
    }

    // Runs the screen's messages one by one, printing each status line, until one is wanted.
    private boolean watch(Predicate<String> wanted, int seconds) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String text = status.getText().toString();
                if (!text.equals(shown))
                    System.out.println("screen: " + (shown = text));
                if (wanted.test(text))
                    return true;
            }
        }
        return false;
    }
}
