/*
 * Runs MainActivity under Robolectric against a stub server, with appfile listing a single TCP
 * entry. It checks that the activity asks for the phone state at start, grants it, then waits for
 * the provisioned status. It then enters a PIN of 1025 characters and expects the pin-too-long
 * status after the balance button is clicked.
 */
package com.valvilix.bahraincall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valvilix.provisioning.StubBase;
import com.valvilix.stubs.ProvisioningStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends StubBase {

    @Test
    public void startsAsksForThePhoneStateAndShowsProvisioned() throws Exception {
        startStub();
        // Written before the activity is built, so the list is already there when provisioning
        // starts.
        writeAppfile(entry(ProvisioningStub.TCP) + "\n");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not answer the request by itself, so the test grants the permission and
        // calls the callback by hand, which starts provision.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        await(() -> status.getText().toString().equals("Device provisioned"), "provisioned on the screen");

        // a PIN over 1,024 bytes is left out of the balance request, and the screen says so
        ((EditText) activity.findViewById(R.id.pin)).setText(new String(new char[1025]).replace('\0', '7'));
        activity.findViewById(R.id.balance).performClick();
        await(() -> status.getText().toString().equals("PIN too long"), "PIN too long on the screen");
    }
}
