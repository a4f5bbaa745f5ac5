package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.bahraincall.MainActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answers of the provisioning, BS and balance servers. Every answer has PacketStructure's layout
 * and is encrypted with ProvisioningProxy's cipher; addresses travel as IpPortEncoding's 16 digits
 * after encodeNumber.
 */
public class IncomingInformation {

    /** Message types of the answers, beside Information's request types. */
    public static final int CONFIGURATION_RESPONSE_ID = 0x101;
    public static final int CONFIGURATION_RESPONSE_ID_BALANCE = 0x201;

    /** Attributes of the answers. */
    public static final int ATTR_BALANCE_SERVER = 0x230;
    public static final int ATTR_BALANCE_PROXY = 0x231;
    public static final int ATTR_BS_ATTEMPTS = 0x232;
    public static final int ATTR_SERVER_LIST = 0x233;   // appfile.txt's form: ip:port:type;...
    public static final int ATTR_BS_SERVER = 0x234;
    public static final int ATTR_BALANCE = 0x235;
    public static final int ATTR_BALANCE_REFUSED = 0x236;

    /** Messages to MainActivity's handler, beside 0, 13, 14 and 19. */
    public static final int MSG_PROVISIONED = 20;
    public static final int MSG_BALANCE = 21;
    public static final int MSG_BALANCE_REFUSED = 22;

    public static String balance_ip;
    public static int bs_bal_server_port;
    public static int balanceProtocol;
    public static String balProIp;
    public static int portBalPro;
    public static int protoBalPro;
    public static boolean BalProxyFlag;
    /** Set once provisioning is done: the senders skip every further request. */
    public static boolean ignoreMoreReq;
    /** Ends the pending balance slots. */
    public static boolean stopBalanceRequest;

    private static final PacketStructure pack = new PacketStructure();

    /**
     * Takes the configuration answer.
     *
     * @param msg The answer as received.
     * @param len Its length.
     * @param fromBs Whether it answers the BS request.
     */
    public void processInformation(byte[] msg, int len, boolean fromBs) throws IOException {
        byte[] answer = Arrays.copyOf(msg, len);
        if (ProvisioningProxy.decrypt(answer, len) <= 0 || pack.twoByteToInt(answer, 0) != CONFIGURATION_RESPONSE_ID) {
            // the answer to a wrapped request
            answer = ProvisioningProxy.getProxyPacket(msg, len);
            if (answer == null || ProvisioningProxy.decrypt(answer, answer.length) <= 0
                    || pack.twoByteToInt(answer, 0) != CONFIGURATION_RESPONSE_ID)
                return;
        }
        Map<Integer, byte[]> attributes = attributes(answer);

        byte[] address = attributes.get(ATTR_BALANCE_SERVER);
        if (address != null && IpPortEncoding.decodeNumber(address)) {
            balance_ip = IpPortEncoding.findIp(address);
            bs_bal_server_port = IpPortEncoding.findPort(address);
            balanceProtocol = IpPortEncoding.findProtocol(address);
        }
        address = attributes.get(ATTR_BALANCE_PROXY);
        BalProxyFlag = address != null && IpPortEncoding.decodeNumber(address);
        if (BalProxyFlag) {
            balProIp = IpPortEncoding.findIp(address);
            portBalPro = IpPortEncoding.findPort(address);
            protoBalPro = IpPortEncoding.findProtocol(address);
        }
        byte[] attempts = attributes.get(ATTR_BS_ATTEMPTS);
        if (attempts != null)
            MainActivity.sharedpreferences.edit().putInt(MainActivity.sigAttempt, Integer.parseInt(new String(attempts))).apply();
        byte[] list = attributes.get(ATTR_SERVER_LIST);
        if (list != null)   // the loader skips what follows the last ';'
            new FileManager(MainActivity.conProv).writeFileData(new String(list) + "\n");

        address = attributes.get(ATTR_BS_SERVER);
        if (address != null && !fromBs && IpPortEncoding.decodeNumber(address)) {
            Log.d("ng", "BS request to " + IpPortEncoding.findIp(address) + ":" + IpPortEncoding.findPort(address));
            Transport_Type.startSender(IpPortEncoding.findProtocol(address), Information.rebuiltInfo(),
                    IpPortEncoding.findIp(address), IpPortEncoding.findPort(address), true, false);
        } else {
            ignoreMoreReq = true;
            Message.obtain(MainActivity.handler_, MSG_PROVISIONED).sendToTarget();
        }
    }

    /**
     * Takes the balance answer and shows the balance, or the server's refusal.
     *
     * @param msg The answer, unwrapped.
     * @param len Its length.
     */
    public void processBalanceInformation(byte[] msg, int len) {
        ProvisioningProxy.decrypt(msg, len);
        Map<Integer, byte[]> attributes = attributes(msg);
        byte[] balance = attributes.get(ATTR_BALANCE);
        byte[] refusal = attributes.get(ATTR_BALANCE_REFUSED);
        if (balance != null)
            Message.obtain(MainActivity.handler_, MSG_BALANCE, new String(balance)).sendToTarget();
        else if (refusal != null)
            Message.obtain(MainActivity.handler_, MSG_BALANCE_REFUSED, new String(refusal)).sendToTarget();
    }

    /**
     * The attributes of a decrypted message, by type, in their order.
     *
     * @param msg The message.
     * @return Map The values by attribute type.
     */
    public static Map<Integer, byte[]> attributes(byte[] msg) {
        Map<Integer, byte[]> attributes = new LinkedHashMap<>();
        int length = pack.twoByteToInt(msg, 2);
        for (int index = PacketStructure.HEADER_LENGTH; index + 4 <= length; ) {
            int type = pack.twoByteToInt(msg, index);
            int valueLength = pack.twoByteToInt(msg, index + 2);
            index += 4;
            attributes.put(type, Arrays.copyOfRange(msg, index, index + valueLength));
            index += valueLength;
        }
        return attributes;
    }
}
