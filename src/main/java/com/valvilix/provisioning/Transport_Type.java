/*
 * Picks a provisioning server address and starts a sender thread for it over UDP, TCP, SSL or
 * HTTP, and also starts balance-request senders. sendInformation is the entry point. On the first
 * call when a saved address file exists, it loads that file once into the static detailsUdp and
 * detailsElse tables, then tries a random untried UDP entry, a Resolver lookup and a random
 * untried non-UDP entry. Otherwise it starts the Resolver and the next entry of the built-in
 * addElse list. Each provisioning attempt stops once the shared static provInfo is set. A raised
 * Timer.timeOut is cleared and becomes message 13 to MainActivity's handler, with showInit set.
 */
package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.bahraincall.MainActivity;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Random;

/**
 * Instances hold the built-in addElse list and the ip and port of their last attempt. Counters,
 * tried sets, file tables and the round-robin position are static, so they carry over between
 * instances and calls.
 */
public class Transport_Type {

    private static final String CHAR_LIST = "1234567890";

    /**
     * Transport codes match the digit after ';' in each address string. The switches below test
     * the literal digits, not these fields.
     */
    int UDP = 1;
    int TCP = 2;
    int SSL = 3;
    int HTTP = 4;
    int HTTPS = 5;
    /**
     * Both flags are set true when the file is loaded. updateDetailsUdp is cleared when the UDP
     * file entries run out, updateDetails when the other entries run out, and both are cleared
     * when no file is used.
     */
    static boolean updateDetails;
    static boolean updateDetailsUdp;
    /**
     * Set true together with sending message 13 whenever a pending Timer.timeOut is consumed.
     */
    public static boolean showInit;

    static int i = 0;
    static int once = 1;
    /**
     * Round-robin position in addElse. It wraps to 0 at 18, matching the 18 filled slots.
     */
    static int mode = 0;
    static int modeElse = 0;
    String ip;
    int port;


    public static final String shIpnumber = "shIpNum";
    /**
     * Reset to 0 when the file is loaded and otherwise only logged here.
     */
    public static int ipNumber;
    public static int startIpNumber;
    static int setCount;

    static boolean elseModeOn;

    public static long current = 0;
    /**
     * When this is 1, sendBalanceRequest sets balanceSlotRestart to 1 instead of starting another
     * sender thread.
     */
    public static int balanceThreadRunning = 0;
    public static int balanceSlotRestart = 0;

    public static boolean onceDone;

    /**
     * Once this is non-null, every provisioning method returns at once and the Resolver is not
     * started.
     */
    public static IncomingInformation provInfo = null;
    public static boolean networkOff=false;
    public static String networkReason="Unexpected error. Please restart the app";
    /**
     * Number of filled slots in detailsUdp and detailsElse. They bound the random picks.
     */
    public static int countIndex=0;
    public static int countIndexElse=0;
    static String detailsUdp[]=new String[100];
    static String detailsElse[]=new String[100];
    static HashSet<Integer> hash=new HashSet<Integer>();
    static int valCount[]=new int[100];
    public static boolean onceList=false;
    /**
     * Indices already tried, stored as strings. add returns false for a repeat, which makes the
     * picker draw again.
     */
    static HashSet<String> triedDetailsUdp=new HashSet<>();
    static HashSet<String> triedDetailsElse=new HashSet<>();

    String[] addDns;
    String add[]=new String[150];
    /**
     * Only slots 0 to 17 are filled, which is the range mode cycles through.
     */
    String addElse[]=new String[150];
    /**
     * Count of file entries used so far, including entries that failed. When it reaches countIndex
     * or countIndexElse, that list counts as exhausted.
     */
    static int counterUdpProv=0;
    static int counterProvElse=0;
    static int stopCounter=0;
    static int stopCounter2=0;
    static int stopCounter3=0;
    static int stopCounter4=0;

    int min,max,minProto,maxProto;
    Random r,randomGenerator;
    byte[] info;
    long time;


    public Transport_Type() {

        // Fallback provisioning addresses in the form ip:port;transport
        if(DetectMobile.test1 || DetectMobile.test2){
            // The first nine entries use SSL on port 443. Entries 9 to 17 repeat the same hosts
            // with TCP on port 53000.
            addElse[0] = "85.13.238.91:443;3";
            addElse[1] = "85.13.238.92:443;3";
            addElse[2] = "85.13.212.156:443;3";
            addElse[3] = "93.104.210.102:443;3";
            addElse[4] = "80.241.218.85:443;3";
            addElse[5] = "213.136.86.180:443;3";
            addElse[6] = "5.189.157.40:443;3";
            addElse[7] = "213.136.86.181:443;3";
            addElse[8] = "213.136.86.180:443;3";


           addElse[9] = "85.13.238.91:53000;2";
            addElse[10] = "85.13.238.92:53000;2";
            addElse[11] = "85.13.212.156:53000;2";
            addElse[12] = "93.104.210.102:53000;2";
            addElse[13] = "80.241.218.85:53000;2";
            addElse[14] = "213.136.86.180:53000;2";
            addElse[15] = "5.189.157.40:53000;2";
            addElse[16] = "213.136.86.181:53000;2";
            addElse[17] = "213.136.86.180:53000;2";

        }
        else {
            addElse[0] = "192.187.126.194:53000;2";
            addElse[1] = "192.187.126.195:53000;2";
            addElse[2] = "192.187.126.196:53000;2";
            addElse[3] = "192.187.126.197:53000;2";
            addElse[4] = "192.187.126.194:8081;4";
            addElse[5] = "192.187.126.195:8081;4";
            addElse[6] = "192.187.126.196:8081;4";
            addElse[7] = "192.187.126.197:8081;4";
            addElse[8] = "213.136.86.183:8081;2";





            // Slots 9 to 17 repeat slots 0 to 8, so one full cycle of mode tries each of these
            // entries twice.
            addElse[9] = "192.187.126.194:53000;2";
            addElse[10] = "192.187.126.195:53000;2";
            addElse[11] = "192.187.126.196:53000;2";
            addElse[12] = "192.187.126.197:53000;2";
            addElse[13] = "192.187.126.194:8081;4";
            addElse[14] = "192.187.126.195:8081;4";
            addElse[15] = "192.187.126.196:8081;4";
            addElse[16] = "192.187.126.197:8081;4";
            addElse[17] = "213.136.86.183:8081;2";



        }

    }

    public void sendInformation( final byte[] info){
        try{
            min =0;
            max =8;
            minProto=0;
            maxProto=4;
            FileManager fm=new FileManager(MainActivity.conProv);
            // onceList becomes true on the first load, so any later call skips the file and uses
            // the built-in list even if the file still exists.
            if(fm.isFileExists(FileManager.FILE_NAME) && !onceList){
                updateDetails=true;
                updateDetailsUdp=true;

                onceList=true;
                Log.d("ng", " Going to Reading from file");
                String fileData=fm.getFileData();
                int index=0;
                int count=0;
                int countElse=0;
                String entries[]=fileData.split(";");
                Log.d("ng"," Entries in the file: "+entries.length);

                // Each entry in the file is ip:port:type and entries are separated by ';'. The
                // last piece after the final ';' is never read. Entries of type "1" go to detailsUdp,
                // and every other type goes to detailsElse. Both are rewritten as ip:port;type,
                // the form the send methods parse.
                for(int t=0;t<entries.length-1;t++){
                    // An entry with fewer than two ':' throws on parts[2]. That aborts the load
                    // after onceList is already set, so the file is not read again.
                    String parts[]=entries[t].split(":");
                    valCount[index]=1;
                    if(parts[2].equalsIgnoreCase("1")){

                        // detailsUdp and detailsElse hold 100 entries each. A file with more entries
                        // of one kind throws and aborts the load.
                        detailsUdp[count]=parts[0]+":"+parts[1]+";"+parts[2];
                        Log.d("ng"," Entry: "+detailsUdp[count++]);

                    }else {
                        detailsElse[countElse]=parts[0]+":"+parts[1]+";"+parts[2];
                        Log.d("ng"," Entry: "+detailsElse[countElse++]);
                    }
                }
                // These counts bound the random index draws in the two FromDetails methods.
                countIndex=count;
                    countIndexElse=countElse;
                ipNumber=0;

                setCount=1;
                // Each call starts its own thread, so the UDP entry, the resolver and the non-UDP
                // entry race in parallel, not one after another.
                sendProvisioningRequestFromDetailsUdp(info);
                sendDnsRequest(info);
                sendProvisioningRequestFromDetailsElse(info);

            }else {
                  // With no file, or after the first load, only the resolver and the next built-in
                  // address are tried.
                  updateDetails=false;
                  updateDetailsUdp=false;

                sendDnsRequest(info);
                sendProvisioningRequest(info);
            }

        }catch(Exception e){
            // Any failure here is logged and swallowed, and the remaining calls in this branch are
            // not made.
            Log.e("ng","Exception: Tran dns"+Log.getStackTraceString(e));
        }
    }

    public  void sendDnsRequest(final byte[] info) {
        try {
            // The resolver runs only while nothing has been provisioned yet.
            if (provInfo == null) {
                if (Timer.timeOut) {
                    Timer.timeOut = false;
                    showInit = true;
                    Message m1 = Message.obtain(MainActivity.handler_, 13);
                    m1.sendToTarget();
                }
                // Resolver gets the same request bytes and runs on a new thread, so this method
                // returns before any lookup completes.
                Runnable resolver = new Resolver(info);
                Thread resolverThread = new Thread(resolver);
                resolverThread.start();

            }
        } catch (Exception e) {
            Log.e("ng", "Exception:" + Log.getStackTraceString(e));
        }

    }


    /**
     * Sends nothing and always returns 1.
     */
    public int sendProvisioningRequestUdp( final byte[] info) {
        return 1;
    }



    /**
     * Returns 1 when already provisioned, -1 for a bad port or transport digit, and 0 after
     * starting a sender or after an exception.
     */
    public int sendProvisioningRequest( final byte[] info) {
        try{
            if(provInfo!=null){
                return 1;
            }
            if (Timer.timeOut) {
                Timer.timeOut = false;
                showInit = true;
                Message m1 = Message.obtain(MainActivity.handler_, 13);
                m1.sendToTarget();
            }

            elseModeOn=true;
            // Post-increment takes the current slot and advances mode. For example, with mode 17
            // the index is 17, mode becomes 18 and resets to 0, so the next call uses slot 0.
            int index=mode++;
            if(mode>=18){
                mode=0;
            }

            String newaddress;

            newaddress = addElse[index];
            Log.d("ng", " index :" + index);
            // For an entry "host:53000;2", ip is the text before the last ':', port is the text
            // between the last ':' and the last ';' (53000), and the transport is the text after
            // ';' (2, TCP).
            ip = newaddress.substring(0, newaddress.lastIndexOf(':'));

            if (ip == null) {
                Log.d("ng", "IP is null at index :" + index);
                return -1;
            }
            int pos = newaddress.lastIndexOf(';');
            String prov_transport_type = newaddress.substring(pos + 1, newaddress.length());
            int transporttype = Integer.parseInt(prov_transport_type);
            String prov_port = newaddress.substring(newaddress.lastIndexOf(':') + 1, pos);
            port = Integer.parseInt(prov_port);

            // Accepts ports 1 to 65534 only.
            if (port <= 0 || port >= 65535) {
                Log.d("ng", "Invalid port :" + port);
                return -1;
            }
            Log.d("ng", "Got Provisioning Address:" + ip + ":" + port);

            switch (transporttype) {

                case 1:
                    Log.d("ng", "Got Provisioning Transport type UDP");
                    Runnable udp = new Send_Udp(info, ip, port, false, false, false);
                    Thread t_udp = new Thread(udp);
                    t_udp.start();
                    break;

                case 2:
                    Log.d("ng", "Got Provisioning Transport type TCP");
                    Runnable tcp = new Send_Tcp(info, ip, port, false, false, false);
                    Thread t_tcp = new Thread(tcp);
                    t_tcp.start();
                    break;

                case 3:
                    Log.d("ng", "Got Provisioning Transport type SSL");
                    Runnable ssl = new Send_SSL(info, ip, port, false, false, false);
                    Thread t_ssl = new Thread(ssl);
                    t_ssl.start();
                    break;
                case 4:
                    Runnable http = new Send_Http(info, ip, port, false, false, false);
                    Thread t_http = new Thread(http);
                    t_http.start();
                    Log.d("ng", "Got Provisioning Transport type HTTP");
                    break;

                default:
                    Log.d("ng", "Invalid Provisioning transport type:" + transporttype);
                    return -1;
            }

        }catch(Exception e){

            // On an exception the method calls itself. mode has already advanced, so the retry
            // uses the next slot. stopCounter2 is not reset in this class, so this allows at most
            // 29 retries over the process lifetime.
            stopCounter2++;
            if(stopCounter2<30){
                sendProvisioningRequest( info);
            }
            Log.e("ng","Exception:"+Log.getStackTraceString(e));
        }
        return 0;
    }

    public int sendProvisioningRequestFromDetailsUdp( final byte[] info) {
        try{
            if(provInfo!=null){
                return 1;
            }
            if (Timer.timeOut) {
                Timer.timeOut = false;
                showInit = true;
                Message m1 = Message.obtain(MainActivity.handler_, 13);
                m1.sendToTarget();
            }

            // When every file UDP entry has been used, this returns 1 without sending and clears
            // the flag.
            if(counterUdpProv>=countIndex){
                updateDetailsUdp=false;
                return 1;
            }

            int index=mode;
            Random generator  = new Random();

                // Pick a random address from the file list that was not tried yet
                while(counterUdpProv<countIndex){
                    index = generator.nextInt(countIndex);
                    Log.d("ng", " index Udp :" + index);
                    // Example: countIndex is 3 and slots 0 and 2 were tried. Draws repeat until 1
                    // comes up, add succeeds, and the counter becomes 3. The check above ensures
                    // an untried index exists.
                    if(triedDetailsUdp.add(String.valueOf(index))) {
                        counterUdpProv++;
                        break;
                    }
                }

            Log.d("ng", "IP is"+ipNumber+" "+index);

            String newaddress = detailsUdp[index];
            ip = newaddress.substring(0, newaddress.lastIndexOf(':'));

            if (ip == null) {
                Log.d("ng", "IP is null at index :" + index);
                return -1;
            }
            int pos = newaddress.lastIndexOf(';');
            String prov_transport_type = newaddress.substring(pos + 1, newaddress.length());
            // The result is discarded. The parse only makes a non-numeric type throw into the
            // catch below.
            Integer.parseInt(prov_transport_type);
            String prov_port = newaddress.substring(newaddress.lastIndexOf(':') + 1, pos);
            port = Integer.parseInt(prov_port);

            if (port <= 0 || port >= 65535) {
                Log.d("ng", "Invalid port :" + port);
                return -1;
            }
            Log.d("ng", "Got Provisioning Address:" + ip + ":" + port);



            // detailsUdp holds only type "1" entries, so UDP is started without checking the parsed
            // type.
            Log.d("ng", "Got Provisioning Transport type UDP");

            Runnable udp = new Send_Udp(info, ip, port, false, false, false);
            Thread t_udp = new Thread(udp);
            t_udp.start();

        }catch(Exception e){
            // The failed entry is counted as used before the retry, so the recursion ends once
            // counterUdpProv reaches countIndex and the check above returns 1.
            counterUdpProv++;
            stopCounter3++;
            sendProvisioningRequestFromDetailsUdp( info);

            Log.e("ng","Exception:"+Log.getStackTraceString(e));
        }
        return 0;
    }

    public int sendProvisioningRequestFromDetailsElse( final byte[] info) {

        if(provInfo!=null){
            return 1;
        }
        if (Timer.timeOut) {
            Timer.timeOut = false;
            showInit = true;
            Message m1 = Message.obtain(MainActivity.handler_, 13);
            m1.sendToTarget();
        }
        try{


            elseModeOn=true;


            // When the non-UDP file entries run out, this falls back to the built-in list. The new
            // instance refills addElse, and the static mode continues the round robin.
            if(counterProvElse>=countIndexElse){
                new Transport_Type().sendProvisioningRequest(info);
                updateDetails=false;
                return 1;
            }

            // The loop overwrites this index when an untried entry is drawn.
            int index=mode;
            Random generator  = new Random();

            // Pick a random address from the file list that was not tried yet
            while(counterProvElse<countIndexElse){
                index = generator.nextInt(countIndexElse);
                Log.d("ng", " index Else :" + index);
                if(triedDetailsElse.add(String.valueOf(index))) {
                    counterProvElse++;
                    break;
                }
            }

            Log.d("ng", "IP is"+ipNumber+" "+index);

            String newaddress = detailsElse[index];
            ip = newaddress.substring(0, newaddress.lastIndexOf(':'));

            if (ip == null) {
                Log.d("ng", "IP is null at index :" + index);
                return -1;
            }
            int pos = newaddress.lastIndexOf(';');
            String prov_transport_type = newaddress.substring(pos + 1, newaddress.length());
            int transporttype = Integer.parseInt(prov_transport_type);
            String prov_port = newaddress.substring(newaddress.lastIndexOf(':') + 1, pos);
            port = Integer.parseInt(prov_port);

            if (port <= 0 || port >= 65535) {
                Log.d("ng", "Invalid port :" + port);
                return -1;
            }
            Log.d("ng", "Got Provisioning Address:" + ip + ":" + port);

            switch (transporttype) {

                case 1:
                    Log.d("ng", "Got Provisioning Transport type UDP");
                    Runnable udp = new Send_Udp(info, ip, port, false, false, false);
                    Thread t_udp = new Thread(udp);
                    t_udp.start();
                    break;

                case 2:
                    Log.d("ng", "Got Provisioning Transport type TCP");
                    Runnable tcp = new Send_Tcp(info, ip, port,false,false,false);
                    Thread t_tcp=new Thread(tcp);
                    t_tcp.start();
                    break;

                case 3:
                    Log.d("ng", "Got Provisioning Transport type SSL");
                    Runnable ssl = new Send_SSL(info, ip, port,false,false,false);
                    Thread t_ssl=new Thread(ssl);
                    t_ssl.start();
                    break;
                case 4:

                    Runnable http=new Send_Http(info,ip,port,false,false,false);
                    Thread t_http=new Thread(http);
                    t_http.start();
                    Log.d("ng" ,"Got Provisioning Transport type HTTP");
                    break;

                // HTTPS only logs, starts no sender and returns 0.
                case 5:

                    Log.d("ng" ,"Got Provisioning Transport type HTTPS");
                    break;

                default:
                    Log.d("ng", "Invalid Provisioning transport type:" + transporttype);
                    return -1;
            }

        }catch(Exception e){
            // Counts the failed entry as used and retries with another random one. stopCounter4
            // caps these retries at 29 over the process lifetime.
            counterProvElse++;
            stopCounter4++;
            if(stopCounter4<30){
                sendProvisioningRequestFromDetailsElse( info);
            }
            Log.e("ng","Exception:"+Log.getStackTraceString(e));
        }
        return 0;
    }



    // Send the balance request depending on proto
    public static void sendBalanceRequest(final int proto,byte[] info, String address, final int port)throws SocketException, UnknownHostException {


        try {

            Log.d("ng","Got Balance Address:"+address+":"+port);

            switch(proto)
            {
                case 1:
                    Log.d("ng","Got Balance Transport type UDP");
                    // A running balance sender is signalled to restart through balanceSlotRestart,
                    // so only one balance sender thread is started at a time from here.
                    if(balanceThreadRunning==1){
                        Log.d("ng","Balance slots running: restart them");
                        balanceSlotRestart=1;
                    }else {
                        // The fourth argument is true for balance requests, where the provisioning
                        // methods pass false.
                        Runnable udp=new Send_Udp(info,address,port,true,false,false);
                        Thread t_udp=new Thread(udp);
                        t_udp.start();
                    }
                    break;
                case 2:
                    Log.d("ng","Got Balance Transport type TCP");

                    if(balanceThreadRunning==1){
                        Log.d("ng","Balance slots running: restart them");
                        balanceSlotRestart=1;
                    }else {
                        Runnable tcp=new Send_Tcp(info,address,port,true,false,false);
                        Thread t_tcp=new Thread(tcp);
                        t_tcp.start();
                    }

                    break;
                case 3:
                    Log.d("ng","Got Balance Transport type SSL");

                    if(balanceThreadRunning==1){
                        Log.d("ng","Balance slots running: restart them");
                        balanceSlotRestart=1;
                    }else {
                        Runnable ssl=new Send_SSL(info,address,port,true,false,false);
                        Thread t_ssl=new Thread(ssl);
                        t_ssl.start();
                    }
                    break;

                case 4:
                    Log.d("ng" ,"Got Balance Transport type HTTP");

                    if(balanceThreadRunning==1){
                        Log.d("ng","Balance slots running: restart them");
                        balanceSlotRestart=1;
                    }else {
                        Runnable http=new Send_Http(info,address,port,true,false,false);
                        Thread t_http=new Thread(http);
                        t_http.start();
                    }
                    break;



                // Logs only and starts no sender.
                case 5:

                    Log.d("ng" ,"Got Provisioning Transport type HTTPS");
                    break;

                // Unknown protocol digits are ignored without logging.
                default:
                    break;
            }



        }catch (Exception e){

            // Failures are logged here, so the declared socket exceptions do not reach the caller
            // from this block.
            Log.e("ng","Exception:"+Log.getStackTraceString(e));
        }

    }


    // Starts the sender that a protocol digit names: 1 UDP, 2 TCP, 3 SSL, 4 HTTP. Any other digit starts nothing.
    static boolean startSender(int protocol, byte[] info, String ip, int port, boolean isBsRequest, boolean isDnReq) {
        // The fourth constructor argument is always false here. isBsRequest and isDnReq are passed
        // through as the fifth and sixth arguments.
        Runnable sender;
        switch (protocol) {
            case 1: sender = new Send_Udp(info, ip, port, false, isBsRequest, isDnReq); break;
            case 2: sender = new Send_Tcp(info, ip, port, false, isBsRequest, isDnReq); break;
            case 3: sender = new Send_SSL(info, ip, port, false, isBsRequest, isDnReq); break;
            case 4: sender = new Send_Http(info, ip, port, false, isBsRequest, isDnReq); break;
            default: return false;
        }
        // The sender runs on its own thread, so true means it was started, not that the request
        // succeeded.
        new Thread(sender).start();
        return true;
    }

}
