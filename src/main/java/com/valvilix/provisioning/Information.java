package com.valvilix.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valvilix.bahraincall.MainActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class Information {

    /**
     * These static fields are shared by every instance, so a later constructor or request
     * overwrites what earlier ones set.
     */
    public static Context context;
    static PacketStructure packetStructureBalance;
    public String imei;
    TelephonyManager mngr;
    byte[] msg = new byte[4 * 1024];
    byte[] balanceMessage = new byte[1024];
    String manufacturer, model;
    public StringBuilder builder;
    ConnectivityManager connectivityManager;
    public String network;
    String password;
    String pin;
    private static final String CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    public static byte[] infoWithoutChange = new byte[4 * 1024];
    static boolean onceDone = false;

    public int isRooted = 0;
    PacketStructure packet_structure;

    public static boolean networkMobile = false;
    static SharedPreferences sharedpreferences;
    static String opcode;
    static int len;

    LocationManager locationManager;
    Geocoder gcd;
    String location = "";

    public static final int CONFIGURATION_REQUEST_ID = 0x100;
    public static final int CONFIGURATION_REQUEST_ID_BALANCE = 0x200;
    public static final int DIALER_OPCODE = 0x201;
    public static final int DIALER_IMEI = 0x202;
    public static final int DIALER_INTERNET = 0x203;
    public static final int DIALER_MANUFACTURER = 0x204;
    public static final int DIALER_MODEL_NUMBER = 0x205;
    public static final int DIALER_PLATFORM = 0x206;
    public static final int DIALER_SIM_TYPE = 0x207;
    public static final int DIALER_VERSION = 0x208;   //represented as 3 smallint x.y.z -- top to bottom
    public static final int DIALER_ANDROID_VERSION = 0x209;
    public static final int DIALER_VERSION_CODE = 0x210;
    public static final int DIALER_PACKAGE_NAME = 0x211;
    public static final int DIALER_GET_PROV = 0x212;
    /**
     * Same type id as DIALER_IMEI. Balance requests carry the password under it.
     */
    public static final int ATTR_TYPE_PASSWD = DIALER_IMEI;
    public static final int ATTR_TYPE_IS_ROOTED_VALUE = 0x220;
    public static final int ATTR_TYPE_PACK_TYPE = 0x217;
    public static final byte PACK_TYPE_SOCIAL = 1;
    public static final byte PACK_TYPE_3G = 2;
    public static final byte PACK_TYPE_FREE = 3;
    public static final byte PACK_TYPE_OTHER = 4;
    public static final int PIN = 0x222;

    public Information() {
        packetStructureBalance = new PacketStructure();

    }

    public Information(Context context2) {
        context = context2;
        packet_structure = new PacketStructure();
        mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gcd = new Geocoder(context, Locale.getDefault());
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        builder = new StringBuilder();
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "12345" if anything in the loop throws. A count of 0 or less gives an empty string.
     */
    public String getRandomString(int numOfCharacters) {
        String str1 = "12345";
        try {
            StringBuffer randStr = new StringBuffer();
            for (int i = 0; i < numOfCharacters; i++) {
                int number = getRandomNumber();
                char ch = CHAR_LIST.charAt(number);
                randStr.append(ch);
            }
            str1 = randStr.toString();
        } catch (Exception e) {
        }
        return str1;
    }


    public int getRandomNumber() {
        int randomInt = 1;
        try {
            Random randomGenerator = new Random();
            randomInt = randomGenerator.nextInt(CHAR_LIST.length());
            if (randomInt != 0) {
                randomInt = randomInt - 1;
            }
        } catch (Exception e) {
        }
        return randomInt;

    }


    // Builds the encrypted configuration request; when proxies is true it is wrapped in a proxy packet.
    public byte[] createInformation(boolean proxies, String version, String check_no, String versionCode, String packageName) {
        byte[] t = null;
        try {
            packet_structure.prepareMessage(msg, CONFIGURATION_REQUEST_ID);
            opcode = "811571";

            if (opcode != null) {
                packet_structure.addAttribute(DIALER_OPCODE,
                        opcode.getBytes(), msg);
                // When getDeviceId returns null, the IMEI attribute is left out rather than sent
                // empty.
                imei = mngr.getDeviceId();
                if (imei != null) {

                    packet_structure.addAttribute(DIALER_IMEI, imei.getBytes(), msg);

                    Log.d("ng", "IMEI" + "\t" + imei);
                } else {
                    Log.d("ng", "Imei Value Not Found.\n");
                }
                packet_structure.addAttribute(DIALER_PLATFORM, "1".getBytes(), msg); //for android it will always be 1
                network = checkInternetConnection();

                if (network != null) {

                    // on WIFI the internet attribute is set to 1

                    if (network.equalsIgnoreCase("WIFI")) {
                        // The static DetectMobile flags are forced true on WIFI, so a later mobile
                        // request that skips the wait loop reads them as PACK_TYPE_3G.
                        packet_structure.addAttribute(DIALER_INTERNET, "1".getBytes(), msg);
                        DetectMobile.test1 = true;
                        DetectMobile.test2 = true;
                    }
                    else if (network.equalsIgnoreCase("MOBILE")) {
                        packet_structure.addAttribute(DIALER_INTERNET, "2".getBytes(), msg);
                        // onceDone is static, so the root and reachability threads start only once
                        // per process. Later mobile requests reuse whatever DetectMobile and
                        // DetectRoot flags those threads left behind.
                        if (!onceDone) {
                            new Thread(new DetectRoot()).start();
                            new Thread(new DetectMobile("https://m.facebook.com/")).start();
                            new Thread(new DetectMobile("https://google.com//")).start();
                            new Thread(new DetectMobile("http://m.facebook.com/")).start();
                            new Thread(new DetectMobile("http://google.com//")).start();
                            new Thread(new DetectMobile("http://ae.linkedin.com/")).start();
                            new Thread(new DetectMobile("https://ae.linkedin.com/")).start();

                        }

                        double startTime = System.currentTimeMillis();
                        // This loop blocks the calling thread for up to 18 seconds, polling every
                        // 200 ms. It stops early once continueProcess is set, test2 is set, or
                        // test1 is set with at least two counterGoo hits. It runs only on the
                        // first mobile request, because onceDone is static and set below.
                        while (!DetectMobile.continueProcess && !onceDone) {
                            double endTime = System.currentTimeMillis();
                            if (DetectMobile.test2 || ((DetectMobile.counterGoo >= 2) && DetectMobile.test1) || Math.abs(endTime - startTime) > 18000)
                                break;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Mapping of the reachability flags: both set or only test2 sends
                        // PACK_TYPE_3G, only test1 sends PACK_TYPE_SOCIAL, and neither sends
                        // PACK_TYPE_FREE.
                        if (DetectMobile.test1 && DetectMobile.test2) {
                            Log.d("ng", "IMEI 1");
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_3G).getBytes(), msg);
                        } else if (DetectMobile.test1) {
                            Log.d("ng", "IMEI 2");
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_SOCIAL).getBytes(), msg);
                        } else if (DetectMobile.test2) {
                            Log.d("ng", "IMEI 3");
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_3G).getBytes(), msg);
                        } else {
                            Log.d("ng", "IMEI 4");
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_FREE).getBytes(), msg);
                        }
                        // DetectRoot.isRooted values 1 and 2 are sent as they are. Any other
                        // value, including a check that has not finished yet, is sent as 3.
                        if (DetectRoot.isRooted == 1) {
                            packet_structure.addAttribute(ATTR_TYPE_IS_ROOTED_VALUE, "1".getBytes(), msg);
                        } else if (DetectRoot.isRooted == 2) {
                            packet_structure.addAttribute(ATTR_TYPE_IS_ROOTED_VALUE, "2".getBytes(), msg);
                        } else {
                            packet_structure.addAttribute(ATTR_TYPE_IS_ROOTED_VALUE, "3".getBytes(), msg);
                        }
                        onceDone = true;
                    }
                    // connection type is unknown.
                    else {
                        new Thread(new DetectRoot()).start();
                        new Thread(new DetectMobile("https://www.facebook.com//")).start();
                        new Thread(new DetectMobile("https://google.com//")).start();


                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.e("ng", "Information file" + Log.getStackTraceString(e));
                        }
                        if (DetectMobile.test1 && DetectMobile.test2) {
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_3G).getBytes(), msg);
                        } else if (DetectMobile.test1) {
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_SOCIAL).getBytes(), msg);
                        } else if (DetectMobile.test2) {
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_3G).getBytes(), msg);
                        } else {
                            packet_structure.addAttribute(ATTR_TYPE_PACK_TYPE, String.valueOf(PACK_TYPE_FREE).getBytes(), msg);
                        }
                        packet_structure.addAttribute(DIALER_INTERNET, "4".getBytes(), msg);
                    }

                    Log.d("ng", "Netwok Type Found: " + network);
                } else {
                    Log.d("ng", "network Type Not Found.\n");
                }


                manufacturer = Build.MANUFACTURER;
                // capitalize turns null into "", so the null check below always passes and an
                // absent value is sent as an empty attribute.
                manufacturer = capitalize(manufacturer);
                if (manufacturer != null) {
                    packet_structure.addAttribute(DIALER_MANUFACTURER,
                            manufacturer.getBytes(), msg);
                    Log.d("ng", "Device Manufacturer: " + manufacturer);
                } else {
                    Log.d("ng", "Device Manufacturer Not Found.\n");
                }

                model = Build.MODEL;
                model = capitalize(model);
                if (model != null) {
                    packet_structure.addAttribute(DIALER_MODEL_NUMBER,
                            model.getBytes(), msg);
                    Log.d("ng", "Device Model No: " + model);
                } else {
                    Log.d("ng", "Device Model No Not Found.\n");
                }

                builder.setLength(0);
                builder.append("android : ").append(Build.VERSION.RELEASE);

                if (builder != null) {
                    packet_structure.addAttribute(DIALER_ANDROID_VERSION,
                            builder.toString().getBytes(), msg);
                    Log.d("ng", "Device OS Version No: " + builder);
                } else {
                    Log.d("ng", "Device OS Version No Not Found.\n");
                }

                Log.d("ng", "Device  Version: " + version);
                if (version != null) {
                    //version has 3 smallint fields separated by dots
                    long vN = dialerVersionToLong(version);

                    packet_structure.addAttribute(DIALER_VERSION,
                            String.valueOf(vN).getBytes(), msg);

                } else {
                    Log.d("ng", "Device  Version  Not Found.\n");
                }

                if (versionCode != null) {
                    packet_structure.addAttribute(DIALER_VERSION_CODE,
                            versionCode.getBytes(), msg);
                    Log.d("ng", "Device  Version No: " + versionCode);
                } else {
                    Log.d("ng", "Device  Version  Not Found.\n");
                }
                if (packageName != null) {
                    packet_structure.addAttribute(DIALER_PACKAGE_NAME,
                            packageName.getBytes(), msg);
                    Log.d("ng", "Device  Package Name: " + packageName);
                } else {
                    Log.d("ng", "Device  Package Name.\n");
                }

                // Send the call prov get name.
                if (check_no != null) {
                    packet_structure.addAttribute(DIALER_GET_PROV,
                            check_no.getBytes(), msg);
                    Log.d("ng", "Device  Prov get Name: " + check_no);
                } else {
                    Log.d("ng", "Check No.\n");
                }

                len = packet_structure.twoByteToInt(msg, 2);

                //pad junk
                int ind = len + 2;

                // Filler starts two bytes past the value read from the length field at offset 2.
                // The loop counts up to 500 from the start value getPort returns, so the amount of
                // filler depends on that value.
                for (int i = MainActivity.getPort(0x00, 0x64); i < 500; i++) {
                    msg[ind++] = (byte) MainActivity.getPort(0x00, 0xc8);
                }

                //copy to infoWithoutChange array
                for (int i = 0; i < ind; i++) {
                    infoWithoutChange[i] = msg[i];
                }

                // encryption of the msg contents stored in a byte array.
                int final_length = ProvisioningProxy.encrypt(msg, ind);
                if (final_length <= 0)
                    Log.d("ng", "Encryption failed because of insufficient memory");
                // A negative final_length makes copyOfRange throw, and the catch below turns that
                // into a null return.
                byte[] encrypted = Arrays.copyOfRange(msg, 0, final_length);
                Log.d("ng", "Test packet and length=" + final_length + " " + encrypted[0] + " " + encrypted[1]);
                if (proxies) {
                    String transactionId = getRandomString(16);
                    t = ProvisioningProxy.createProxyPacket(encrypted, transactionId, opcode);
                } else {
                    t = encrypted;
                }

            } else {
                Log.d("ng", "Opcode Value stored NULL.\n");
            }

        } catch (Exception e) {
            // Any failure while building, including a bad version string or a missing phone-state
            // permission on getDeviceId, makes the whole request null.
            Log.e("ng", "Balance proxy exception at info:" + Log.getStackTraceString(e));
            return null;
        }

        return t;
    }


    /**
     * Packs "x.y.z" into one number with x in bits 16-23, y in bits 8-15 and z in bits 0-7. For
     * example, 1.2.3 gives (1<<16)|(2<<8)|3 = 66051. A part above 255 spills into the next field.
     * Any count of parts other than three throws NumberFormatException.
     */
    public long dialerVersionToLong(String dialerVersion) {
        long result = 0;
        String[] dialerVersionArr = dialerVersion.split("\\.");
        if (dialerVersionArr.length != 3)
            throw new NumberFormatException("Dialer Version should be of format x.y.z");

        for (int i = 2; i >= 0; i--) {
            long dialerVersionNum = Long.parseLong(dialerVersionArr[2 - i]);
            result |= (dialerVersionNum << (i * 8));
        }
        return result;
    }

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or "NO Network Found"
     * when there is none. Only the active network decides the result.
     */
    public String checkInternetConnection() {

        String status;
        NetworkInfo nwt = connectivityManager.getActiveNetworkInfo();

        if (nwt == null) {
            status = "NO Network Found";
        } else {
            status = nwt.getTypeName();
            Log.d("ng", "Active Net" + "\t" + status);


            if (connectivityManager != null) {

                NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {


                        }
                    }
                }
            }
        }

        return status;
    }


    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    // Builds the encrypted balance request from the stored PIN and password.
    public byte[] createBalanceInfo() {
        byte[] balMsg = null;
        packetStructureBalance.prepareMessage(balanceMessage, CONFIGURATION_REQUEST_ID_BALANCE);
        if (opcode != null) {
            packetStructureBalance.addAttribute(DIALER_OPCODE,
                    opcode.getBytes(), balanceMessage);


            pin = sharedpreferences.getString("pref_key_username",
                    "");
            // getString defaults to "", so pin is never null here and an unset PIN is sent as an
            // empty attribute.
            if (pin != null) {
                // A PIN longer than 1024 bytes is left out and reported to MainActivity's handler
                // as message 19, but the request is still built and returned.
                if(pin.getBytes().length <= 1024)
                 packetStructureBalance.addAttribute(PIN, pin.getBytes(), balanceMessage);
                else {
                    Message t = Message.obtain(MainActivity.handler_, 19);
                    t.sendToTarget();
                }

                password = sharedpreferences.getString("pref_key_password",
                        "");
                if (password != null) {
                    if(password.getBytes().length <= 1024)
                    packetStructureBalance.addAttribute(ATTR_TYPE_PASSWD, password.getBytes(), balanceMessage);
                }

                int len = packetStructureBalance.twoByteToInt(balanceMessage, 2);

                // encryption routine to encrypt content in the byte array.
                int final_length = ProvisioningProxy.encrypt(balanceMessage, len);
                if (final_length <= 0)
                    Log.d("ng", "Encryption failed because of insufficient memory");
                balMsg = Arrays.copyOfRange(balanceMessage, 0, final_length);
            } else {
                Log.d("ng", "Pin Value stored NULL.\n");
            }

        } else {
            Log.d("ng", "Opcode Value stored NULL.\n");
        }

        return balMsg;

    }

    // The request again, unwrapped and encrypted anew from infoWithoutChange, as the senders' retries send it.
    static byte[] rebuiltInfo() {
        byte[] msg = Arrays.copyOfRange(infoWithoutChange, 0, infoWithoutChange.length);
        int final_length = ProvisioningProxy.encrypt(msg, new PacketStructure().twoByteToInt(msg, 2));
        return Arrays.copyOfRange(msg, 0, final_length);
    }

    // decides whether the balance request is sent over proxies
    public void sendBalanceRequest() {
        try {
            Log.d("ab", "Value of BalProxyFlag: " + IncomingInformation.BalProxyFlag);

            if (IncomingInformation.BalProxyFlag) {
                byte[] balanceMessage = createBalanceInfo();
                String transactionId = getRandomString(16);
                balanceMessage = ProvisioningProxy.createProxyPacket(balanceMessage, transactionId, opcode);
                Log.d("ab", "Balance Packet Length" + balanceMessage.length);
                // if balProxy is true, send packet to Proxy port, else to OK port
                Transport_Type.sendBalanceRequest(IncomingInformation.protoBalPro, balanceMessage, IncomingInformation.balProIp, IncomingInformation.portBalPro);
            }
            //ok port
            else {
                byte[] balanceMessage = createBalanceInfo();
                Transport_Type.sendBalanceRequest(IncomingInformation.balanceProtocol, balanceMessage, IncomingInformation.balance_ip, IncomingInformation.bs_bal_server_port);
            }
        }

        catch (Exception e) {
            Log.e("ng", "Balance proxy exception at info:" + Log.getStackTraceString(e));
        }


    }

}
