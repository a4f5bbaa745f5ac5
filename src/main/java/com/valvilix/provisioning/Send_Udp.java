/*
 * Each instance does one job, chosen in run from its flags: the balance loop, a BS request or a
 * provisioning request. Once ignoreMoreReq is set, only the balance job still runs. exchange sends
 * info as one datagram and waits up to udpTimeout ms for a single reply in message_received, with
 * a 2-second Timer running beside it. Replies go to IncomingInformation. A failed provisioning
 * attempt rebuilds the request and hands it to a Transport_Type route picked by flags.
 * bsInProgress is shared by all instances and allows only one BS request per IP at a time.
 */
package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.bahraincall.MainActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Send_Tcp's three modes (provisioning, balance, BS) over UDP: one datagram each way, no length
 * prefix, the same retry order.
 */
public class Send_Udp implements Runnable {

    String ip;
    int port, udpTimeout;
    byte[] info;
    byte[] message_received;
    IncomingInformation incInfo;
    boolean isBalance;
    boolean isBsRequest;
    boolean isDnReq;
    long timeBalanceStart, timeBalanceEnd;
    /**
     * Synchronized because senders on different threads add to it and remove from it concurrently.
     */
    static Set<String> bsInProgress = Collections.synchronizedSet(new HashSet<>());

    public Send_Udp(byte[] info, String ip, int port, boolean isBalance, boolean isBsRequest, boolean isDnReq) {
        this.info = info;
        this.ip = ip;
        this.port = port;
        this.udpTimeout = 10000;
        // 0xffff is 65535 bytes, enough for the largest UDP payload. The buffer is reused by each
        // exchange, so every reply overwrites the one before it.
        this.message_received = new byte[0xffff];
        this.incInfo = new IncomingInformation();
        this.isBalance = isBalance;
        this.isBsRequest = isBsRequest;
        this.isDnReq = isDnReq;
    }

    @Override
    public void run() {
        // Only sendBs uses it. If no answer has stored an attempt count, it is 0, and sendBs goes
        // straight to failure.
        int count = MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);
        if (isBalance)
            sendBalance();
        else if (IncomingInformation.ignoreMoreReq)
            return;
        else if (isBsRequest)
            sendBs(count);
        else
            sendProvisioning();
    }

    // One datagram out, one back: gives the length received.
    private int exchange() throws IOException {
        // The watchdog never touches the socket; it only sets Timer.timeOut if provInfo is still
        // null after 2 seconds.
        new Thread(new Timer(null, this, 2)).start();
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive throws SocketTimeoutException after 10 s, and each caller treats that as a
            // failed attempt.
            socket.setSoTimeout(udpTimeout);
            // A connected datagram socket accepts replies only from ip:port.
            socket.connect(InetAddress.getByName(ip), port);
            socket.send(new DatagramPacket(info, info.length));
            DatagramPacket answer = new DatagramPacket(message_received, message_received.length);
            socket.receive(answer);
            Log.d("ng", "Packet Length received =  " + answer.getLength());
            // Only this many bytes of message_received belong to the reply; anything after them is
            // left over from an earlier reply.
            return answer.getLength();
        }
    }

    private void sendProvisioning() {
        if (Transport_Type.provInfo == null)
            Transport_Type.showInit = true;
        // A new provisioning run drops every BS mark, so BS requests to those IPs can go out
        // again.
        bsInProgress.clear();
        try {
            int length = exchange();
            Transport_Type.showInit = false;
            // Another sender may have finished provisioning while this one waited; if so, this
            // reply is dropped.
            if (!IncomingInformation.ignoreMoreReq) {
                Log.d("ng", "Udp once success");
                Transport_Type.provInfo = incInfo;
                incInfo.processInformation(message_received, length, false);
            }
        } catch (Exception e) {
            Log.e("ng", "Udp provisioning" + Log.getStackTraceString(e));
            // A permission denial or a network already marked off ends the run with no retry.
            if (permissionDenied(e) || Transport_Type.networkOff)
                return;
            if (!IncomingInformation.ignoreMoreReq)
                Transport_Type.provInfo = null; // clearing the details
            // Retry route: the DNS route if this sender came from a DNS request, then the UDP
            // details route, then the other details route, and otherwise a plain provisioning
            // request.
            byte[] info = Information.rebuiltInfo();
            if (isDnReq)
                new Transport_Type().sendDnsRequest(info);
            else if (Transport_Type.updateDetailsUdp)
                new Transport_Type().sendProvisioningRequestFromDetailsUdp(info);
            else if (Transport_Type.updateDetails)
                new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
            else
                new Transport_Type().sendProvisioningRequest(info);
        }
    }

    private void sendBs(int count) {
        // add returns false when the IP is already marked, so a second BS request to the same IP
        // is refused at once with message 14.
        if (!bsInProgress.add(ip)) {
            Message.obtain(MainActivity.handler_, 14).sendToTarget();
            return;
        }
        Log.d("ng", "BS 1 udp " + ip + "  " + port);
        // At most two tries: a stored count of 5 gives 2 tries, 1 gives 1, and 0 gives none.
        for (int ctr = 1; ctr <= Math.min(count, 2); ctr++) {
            try {
                int length = exchange();
                if (!IncomingInformation.ignoreMoreReq) {
                    Transport_Type.showInit = false;
                    Transport_Type.provInfo = incInfo;
                    incInfo.processInformation(message_received, length, true);
                }
                // On success all marks are cleared, not only this IP's.
                bsInProgress.clear();
                return;
            } catch (Exception e) {
                Log.e("ng", "Udp BS" + Log.getStackTraceString(e));
                if (!IncomingInformation.ignoreMoreReq)
                    Transport_Type.provInfo = null; // clearing the details
            }
        }
        bsInProgress.remove(ip);   // free again for the next BS request
        Message.obtain(MainActivity.handler_, 14).sendToTarget();
    }

    // The balance slots: 2, 3 and 5 seconds; a new request while they run restarts them.
    private void sendBalance() {
        // How long the last successful exchange took; it is subtracted from the next slot's wait.
        long diffTime = 0;
        long[] slots = {2, 3, 5};
        for (int attempt = 0; attempt < slots.length; attempt++) {
            try {
                Transport_Type.balanceThreadRunning = 1;
                // The first slot sleeps 2000 ms. If that exchange took 700 ms, the second slot
                // sleeps 3000 - 700 = 2300 ms. An exchange longer than the slot gives a wait of 0.
                Thread.sleep(Math.max(0, slots[attempt] * 1000 - diffTime));
                // Checked only after the sleep, so a stop takes effect when the loop next wakes.
                if (IncomingInformation.stopBalanceRequest)
                    break;
                timeBalanceStart = System.currentTimeMillis();
                int length = exchange();
                if (IncomingInformation.BalProxyFlag) {
                    // When a balance proxy was named, the reply is unwrapped before it is
                    // decrypted and read.
                    byte[] recv_data = ProvisioningProxy.getProxyPacket(message_received, length);
                    incInfo.processBalanceInformation(recv_data, recv_data.length);
                } else {
                    incInfo.processBalanceInformation(message_received, length);
                }
                timeBalanceEnd = System.currentTimeMillis();
                diffTime = timeBalanceEnd - timeBalanceStart;
                if (Transport_Type.balanceSlotRestart == 1) {
                    Transport_Type.balanceSlotRestart = 0;
                    // Another request sets balanceSlotRestart; resetting also clears diffTime, so
                    // the restart waits the full 2 s.
                    attempt = -1; // the loop's increment makes it the first slot
                    diffTime = 0;
                }
            } catch (Exception e) {
                Log.e("ng", "Udp balance" + Log.getStackTraceString(e));
                // Any other failure moves on to the next slot; only a permission denial ends the
                // loop.
                if (permissionDenied(e))
                    break;
            }
        }
        // Both flags are reset however the loop ended: slots used up, a stop, or a denial.
        Transport_Type.balanceThreadRunning = 0;
        Transport_Type.balanceSlotRestart = 0;
    }

    private static boolean permissionDenied(Exception e) {
        // Matches on the exception's message text; an exception with no message does not count as
        // a denial.
        if (e.getMessage() == null
                || !(e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES")))
            return false;
        // networkOff stops later provisioning retries, and message 0 makes the status line show
        // networkReason.
        Transport_Type.networkOff = true;
        Transport_Type.networkReason = "Permission Denied. Please check your permission settings";
        Message.obtain(MainActivity.handler_, 0).sendToTarget();
        return true;
    }
}
