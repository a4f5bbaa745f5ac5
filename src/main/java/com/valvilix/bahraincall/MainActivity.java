/*
 * Sets up the shared static state that the provisioning classes read: the application context, the
 * default preferences and a handler on the main thread. Provisioning starts once READ_PHONE_STATE
 * is held, either straight from onCreate or from the permission callback. It runs on a background
 * thread that builds the request with Information and passes it to Transport_Type. The
 * provisioning classes report back by posting Messages to handler_, and statusText turns each
 * message's what code into the status line. The balance button first stores the PIN and password
 * in preferences, then starts a balance request.
 */
package com.valvilix.bahraincall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Information;
import com.valvilix.provisioning.Transport_Type;

import java.util.Random;

/**
 * The start: asks for the phone state, sends the configuration request, shows each status message
 * of the provisioning classes on one line, and checks the balance with the PIN and password typed in.
 */
public class MainActivity extends Activity {

    /**
     * Static so that provisioning code can reach them without a reference to the activity;
     * onCreate fills all three before provisioning starts.
     */
    public static Context conProv;
    public static Handler handler_;
    public static SharedPreferences sharedpreferences;
    /**
     * Preference key for the BS attempt count: IncomingInformation stores it from an answer, and
     * Send_Udp reads it with a default of 0.
     */
    public static final String sigAttempt = "sigAttempt";

    /**
     * Request code that onRequestPermissionsResult matches, so a result for any other request does
     * not start provisioning.
     */
    private static final int PHONE_STATE_REQUEST = 1;
    private static final Random random = new Random();

    TextView status;
    EditText pin, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        pin = findViewById(R.id.pin);
        password = findViewById(R.id.password);
        conProv = getApplicationContext();
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Bound to the main looper, so messages posted from sender threads update the TextView on
        // the UI thread.
        handler_ = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                status.setText(statusText(msg));
            }
        };
        findViewById(R.id.balance).setOnClickListener(v -> checkBalance());

        // getDeviceId needs the phone state
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            provision();
        else
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request (an empty grantResults) leaves provisioning unstarted, and
        // nothing asks again.
        if (requestCode == PHONE_STATE_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            provision();
    }

    @Override
    protected void onDestroy() {
        // A balance loop that is still running breaks the next time it wakes for a slot.
        IncomingInformation.stopBalanceRequest = true;
        super.onDestroy();
    }

    // builds the request off the UI thread (createInformation may wait for the network checks)
    private void provision() {
        new Thread(() -> {
            try {
                PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionCode goes as a decimal string beside versionName.
                byte[] info = new Information(this).createInformation(true, p.versionName, null,
                        String.valueOf(p.versionCode), getPackageName());
                new Transport_Type().sendInformation(info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ng", "Package info" + Log.getStackTraceString(e));
            }
        }).start();
    }

    private void checkBalance() {
        sharedpreferences.edit()
                .putString("pref_key_username", pin.getText().toString())
                .putString("pref_key_password", password.getText().toString())
                .apply();
        // Clears a stop left by an earlier onDestroy; while it stays true, the balance loop breaks
        // at its first slot.
        IncomingInformation.stopBalanceRequest = false;
        new Information().sendBalanceRequest();
    }

    private CharSequence statusText(Message msg) {
        switch (msg.what) {
            case 0:
                // Send_Udp.permissionDenied sets networkReason before it posts 0, so the text is
                // already in place.
                return Transport_Type.networkReason;
            case 13:
                return getString(R.string.still_connecting);
            case 14:
                return getString(R.string.failed);
            case 19:
                return getString(R.string.pin_too_long);
            case IncomingInformation.MSG_PROVISIONED:
                return getString(R.string.provisioned);
            case IncomingInformation.MSG_BALANCE:
                // msg.obj is the balance string from the answer, formatted into balance_is.
                return getString(R.string.balance_is, msg.obj);
            case IncomingInformation.MSG_BALANCE_REFUSED:
                // The refusal text is shown exactly as the server sent it.
                return String.valueOf(msg.obj);
            default:
                // An unknown code keeps whatever the line already shows.
                return status.getText();
        }
    }

    /** A random number from min up to max. */
    public static int getPort(int min, int max) {
        // Both bounds are inclusive: getPort(5000, 5002) is 5000 + nextInt(3), so 5000, 5001 or
        // 5002. If max is below min, the bound is zero or less and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }
}
