package com.valvilix.provisioning;

import android.util.Log;

import com.valvilix.bahraincall.MainActivity;
import com.valvilix.bahraincall.R;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * The DNS route: the TXT records of the provisioning domain name servers, each TXT string one
 * address in IpPortEncoding's encoded form. The request goes to each on the sender its protocol
 * digit names, as a DNS request, so that a failure comes back to sendDnsRequest.
 */
public class Resolver implements Runnable {

    private final byte[] info;

    public Resolver(byte[] info) {
        this.info = info;
    }

    @Override
    public void run() {
        try {
            String domain = MainActivity.conProv.getString(R.string.provisioning_domain);
            Record[] records = new Lookup(Name.fromString(domain, Name.root), Type.TXT).run();
            if (records == null)
                return;
            for (Record record : records)
                for (String text : ((TXTRecord) record).getStrings()) {
                    byte[] address = text.getBytes();
                    String ip = IpPortEncoding.decodeNumber(address) ? IpPortEncoding.findIp(address) : null;
                    int port = IpPortEncoding.findPort(address);
                    if (ip == null || port <= 0
                            || !Transport_Type.startSender(IpPortEncoding.findProtocol(address), info, ip, port, false, true))
                        Log.d("ng", "TXT string passed over: " + text);
                }
        } catch (Exception e) {
            Log.e("ng", "Resolver" + Log.getStackTraceString(e));
        }
    }
}
