/*
 * Sends one request over TCP and passes the reply to IncomingInformation, in one of three modes
 * chosen by the constructor flags. Both directions use frames made of a two-byte big-endian length
 * followed by that many bytes. A BS request makes at most the stored attempt count of tries
 * (capped at 2), and the static shared set keeps it to one at a time per address. A provisioning
 * request stops after its first exchange, and on failure rebuilds the packet from Information and
 * hands it back to Transport_Type. A balance request repeats the exchange over three timed slots.
 * Results leave through static Transport_Type fields and messages posted to MainActivity.handler_.
 */
package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.bahraincall.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Send_Tcp implements Runnable {

    String ip;
    /**
     * tcpTimeout is set to 10000 ms by the constructor and serves both as the connect timeout in
     * connect and as the read timeout set on each socket.
     */
    int port, tcpTimeout;
    /**
     * Reassigned for every attempt or slot; the balance path closes the previous slot's socket
     * before opening the next.
     */
    Socket clientSocket;
    /**
     * The payload that is framed and sent; the provisioning failure paths replace it with a newly
     * encrypted packet before handing it on.
     */
    byte[] info;
    int send_len;
    /**
     * Reused across attempts; only the first pacRecvLenTcp bytes of the current reply are
     * meaningful.
     */
    byte[] message_received;
    OutputStream outToServer;
    InputStream input;
    /**
     * One IncomingInformation per sender; it is published to Transport_Type.provInfo when a full
     * reply is processed.
     */
    IncomingInformation incInfo;
    Transport_Type type;
    boolean isBalance = false;
    /**
     * The time from write to processed reply of one balance slot; the difference is subtracted
     * from the next slot's sleep.
     */
    long timeBalanceStart, timeBalanceEnd;
    /**
     * Set to 1 here, but run declares a local of the same name that shadows it.
     */
    int ctr;
    /**
     * When set, a rebuilt packet goes to sendDnsRequest instead of the provisioning senders.
     */
    boolean isDnReq;
    /**
     * Static and synchronized, so every instance shares it; add returns false while the same ip is
     * already present, which turns a second concurrent BS request to that ip into an immediate
     * message 14.
     */
    static Set<String> bsInProgress = Collections.synchronizedSet(new HashSet<>());
    boolean isBsRequest;

    //Constructor
    public Send_Tcp(byte[] info, String ip, int port, boolean isBalance, boolean isBsRequest, boolean isDnReq) {

        try {
            this.ip = ip;
            this.port = port;
            // A null info throws here, before the remaining fields are set, and lands in the catch
            // below.
            int length = info.length;
            this.tcpTimeout = 10000;
            this.info = info;
            this.message_received = new byte[0xffff];   // the most that the 2-byte length gives
            this.incInfo = new IncomingInformation();
            this.isBalance = isBalance;
            ctr = 1;
            this.isBsRequest = isBsRequest;
            this.isDnReq = isDnReq;
        } catch (Exception e) {
            // If setup throws, the unchanged packet from Information is encrypted and sent again
            // through Transport_Type, with the same choice of DNS or provisioning sender that run
            // makes on failure.
            byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.len);
            // encrypt rewrites msg in place and returns the length of the result; a non-positive
            // length is only logged, and the copy below keeps the first final_length bytes.
            int final_length = ProvisioningProxy.encrypt(msg, Information.len);
            if (final_length <= 0) {
                Log.d("ng", "Encryption failed because of insufficient memory");
            }
            byte[] bs =  Arrays.copyOfRange(msg, 0, final_length);
            if(isDnReq){
                new Transport_Type().sendDnsRequest(bs);
            }else {
                if (Transport_Type.updateDetails)
                    new Transport_Type().sendProvisioningRequestFromDetailsElse(bs);
                else
                    new Transport_Type().sendProvisioningRequest(bs);
            }
        }
    }

    @Override
    public void run() {
        // Counts BS attempts from 1; it shadows the field of the same name.
        int ctr = 1;
        int attempt =1;
        long sleeptime;
        // Carries the previous balance slot's round-trip time into the next sleep; 0 before any
        // slot completes.
        long diffTime = 0;

        // The attempt budget is read from shared preferences under sigAttempt and defaults to 0.
        // With 0 the BS loop never runs, and only the message after the loop reports the outcome.
        int count = MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);
        if (isBalance || !IncomingInformation.ignoreMoreReq) {
            if(isBsRequest) {
                    // Succeeds only when no other BS request to this ip is in progress.
                    if (bsInProgress.add(ip)) {
                        Log.d("ng", "BS 1 tcp " + ip + "  " + port);
                        // The cap means a stored value of 5 still gives only two attempts, ctr 1
                        // and 2.
                        if (count > 2)
                            count = 2;
                        while (ctr <= count) {
                            try {
                                clientSocket = new Socket();
                                // Before connecting, a Timer is started on its own thread and
                                // given this socket and this sender.
                                new Thread(new Timer(clientSocket, this, 2)).start();
                                clientSocket = connect(clientSocket);
                                clientSocket.setSoTimeout(tcpTimeout);

                                outToServer = clientSocket.getOutputStream();
                                input = clientSocket.getInputStream();
                                byte[] temp = new byte[1024 * 4];
                                // Big-endian length header: a 300-byte info gives 0x01 then 0x2C.
                                // temp holds 4096 bytes, so an info longer than 4094 bytes makes
                                // arraycopy throw, and the catch counts that as a failed attempt.
                                temp[0] = (byte) ((info.length >> 8) & 0xff);
                                temp[1] = (byte) (info.length & 0xff);
                                System.arraycopy(info, 0, temp, 2, info.length);
                                outToServer.write(temp, 0, info.length + 2);
                                outToServer.flush();
                                Log.d("ng", "Tcp msg sent to server successfull");

                                // Reads the high byte of the reply length; -1 means the peer
                                // closed before replying.
                                int lengthRead = input.read(); //Length of packet received
                                int pacRecvLenTcp = 0, lengthOfMsg;
                                if (lengthRead != -1) {

                                    lengthOfMsg = 0xff & lengthRead;  //Converting to int from byte

                                    lengthRead = input.read(); //length of packet
                                    if (lengthRead != -1) {
                                        // << binds tighter than |, so bytes 0x01 and 0x2C give (1
                                        // << 8) | 44 = 300. The largest value, 0xffff, fits
                                        // message_received exactly.
                                        lengthOfMsg = 0xff & lengthRead | lengthOfMsg << 8; //Converting to int from byte
                                        // A single read may return fewer bytes than asked, so it
                                        // loops and asks only for what remains, never writing past
                                        // lengthOfMsg. A zero length makes one zero-byte read and
                                        // leaves the loop.
                                        do {

                                            //Reading the received data
                                            lengthRead = input.read(message_received, pacRecvLenTcp, lengthOfMsg - pacRecvLenTcp);
                                            if (lengthRead < 0) {
                                                break;
                                            } else {
                                                pacRecvLenTcp += lengthRead;
                                            }
                                        } while (pacRecvLenTcp < lengthOfMsg);
                                        Log.d("ng", "Packet Length received =  " + pacRecvLenTcp);
                                        // Only a complete reply is processed; a short one counts
                                        // as a failed attempt, the same as a stream closed during
                                        // the header.
                                        if (pacRecvLenTcp == lengthOfMsg) {

                                            // Checked again because the flag is static and can
                                            // change while this exchange was in progress.
                                            if (!IncomingInformation.ignoreMoreReq) {
                                                Log.d("ng", "tcp once success 2");
                                                Transport_Type.showInit = false;
                                                Transport_Type.provInfo = incInfo;
                                                // The true flag marks this as a BS reply; the
                                                // provisioning path passes false.
                                                incInfo.processInformation(message_received, pacRecvLenTcp, true);

                                            }
                                        } else {
                                            Log.d("ng", "Error 1");
                                            clientSocket.close();
                                            ctr++;
                                            // These continues skip the success cleanup and go to
                                            // the next attempt; unlike the catch below, they post
                                            // no message 14.
                                            continue;
                                        }
                                    } else {
                                        Log.d("ng", "Error 1");
                                        clientSocket.close();
                                        ctr++;
                                        continue;
                                    }
                                } else {
                                    clientSocket.close();
                                    ctr++;
                                    continue;
                                }

                                if (clientSocket != null) {
                                    try {
                                        clientSocket.close();
                                    } catch (IOException e1) {
                                        Log.e("ng", "Socket closing" + Log.getStackTraceString(e1));
                                    }
                                }
                            }
                            catch (Exception e) {

                                if (clientSocket != null) {
                                    try {
                                        clientSocket.close();
                                    } catch (IOException e1) {
                                        Log.e("ng", "Socket closing" + Log.getStackTraceString(e1));
                                    }
                                }
                                ctr++;

                                // The shared result is cleared only while further requests are
                                // still accepted.
                                if (!IncomingInformation.ignoreMoreReq) {
                                    Transport_Type.provInfo = null; // clearing the details
                                }

                                // After the last allowed attempt fails with an exception, message
                                // 14 tells the handler that the BS request is over.
                                if (ctr > count) {
                                    Message m1 = Message.obtain(MainActivity.handler_, 14);
                                    m1.sendToTarget();
                                }
                                continue;
                            }
                            try {
                                // On success the whole shared set is emptied, not only this ip,
                                // before leaving the loop.
                                if (!bsInProgress.isEmpty())
                                    bsInProgress.clear();
                            } catch (Exception e) {
                            }
                            break;

                        }
                        // When success has already emptied the set, this removal finds nothing.
                        bsInProgress.remove(ip);   // free again for the next BS request
                        // count 0 means no attempt ran, so the handler still receives message 14
                        // here.
                        if (count == 0) {
                            Message m1 = Message.obtain(MainActivity.handler_, 14);
                            m1.sendToTarget();
                        }
                    } else {
                        // Another BS request to this ip holds the slot, so message 14 is posted
                        // without connecting.
                        Message m1 = Message.obtain(MainActivity.handler_, 14);
                        m1.sendToTarget();
                    }
            }
            else {

                // showInit is raised only while no provisioning result is stored.
                if (Transport_Type.provInfo == null) {
                    Transport_Type.showInit = true;
                }

                int pacRecvLenTcp;
                // The provisioning and balance paths empty the BS set so that a later BS request
                // to any ip can start.
                try {
                    if (!bsInProgress.isEmpty())
                        bsInProgress.clear();
                } catch (Exception e) {
                }

                // attempt indexes the three balance slots. The provisioning branch leaves after
                // its first pass, except when an exception arrives while Transport_Type.networkOff
                // is set, which runs another pass.
                for (attempt = 0; attempt < 3; attempt++) {
                    try {


                        if (!isBalance) {
                        /*Send Payload packet*/
                            clientSocket = new Socket();

                            new Thread(new Timer(clientSocket, this, 2)).start();

                            clientSocket = connect(clientSocket);
                            clientSocket.setSoTimeout(tcpTimeout);
                            outToServer = clientSocket.getOutputStream();
                            input = clientSocket.getInputStream();
                            // The buffer is 8192 bytes here, so info may be up to 8190 bytes.
                            byte[] temp = new byte[1024 * 8];
                            temp[0] = (byte) ((info.length >> 8) & 0xff);
                            temp[1] = (byte) (info.length & 0xff);
                            System.arraycopy(info, 0, temp, 2, info.length);
                            outToServer.write(temp, 0, info.length + 2);
                            outToServer.flush();
                            Log.d("ng", "Tcp msg sent to server successfull");

                            int lengthRead = input.read(); //Length of packet received
                            int pacRecvLenTcp2 = 0, lengthOfMsg;
                            if (lengthRead != -1) {

                                lengthOfMsg = 0xff & lengthRead; //Converting to int from byte

                                lengthRead = input.read(); //length of packet
                                if (lengthRead != -1) {
                                    lengthOfMsg = 0xff & lengthRead | lengthOfMsg << 8; //Converting to int from byte
                                    do {

                                        //Reading the received data
                                        lengthRead = input.read(message_received, pacRecvLenTcp2, lengthOfMsg - pacRecvLenTcp2);
                                        if (lengthRead < 0) {
                                            break;
                                        } else {
                                            pacRecvLenTcp2 += lengthRead;
                                        }

                                    } while (pacRecvLenTcp2 < lengthOfMsg);
                                    Log.d("ng", "Packet Length received =  " + pacRecvLenTcp2);
                                } else {
                                    Log.d("ng", "Error 1");
                                    clientSocket.close();
                                    // The packet is rebuilt from Information.infoWithoutChange,
                                    // using the length that PacketStructure.twoByteToInt reads at
                                    // offset 2. It is encrypted again and handed to
                                    // Transport_Type, and the loop is left without retrying.
                                    byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
                                    Log.d("ng", "New Packet  " + msg[0] + " " + msg[1]);
                                    int len = new PacketStructure().twoByteToInt(msg, 2);
                                    int final_length = ProvisioningProxy.encrypt(msg, len);
                                    if (final_length <= 0) {
                                        Log.d("ng", "Encryption failed because of insufficient memory");
                                    }
                                    info = Arrays.copyOfRange(msg, 0, final_length);
                                    // The DNS branch breaks itself; the provisioning senders are
                                    // chosen by Transport_Type.updateDetails, and the break that
                                    // follows ends the loop for them too.
                                    if (isDnReq) {
                                        new Transport_Type().sendDnsRequest(info);
                                        break;
                                    } else if (Transport_Type.updateDetails)
                                        new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
                                    else
                                        new Transport_Type().sendProvisioningRequest(info);

                                    break;
                                }
                            } else {
                                clientSocket.close();
                                byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
                                Log.d("ng", "New Packet  " + msg[0] + " " + msg[1]);
                                int len = new PacketStructure().twoByteToInt(msg, 2);
                                int final_length = ProvisioningProxy.encrypt(msg, len);
                                if (final_length <= 0) {
                                    Log.d("ng", "Encryption failed because of insufficient memory");
                                }
                                info = Arrays.copyOfRange(msg, 0, final_length);
                                if (isDnReq) {
                                    new Transport_Type().sendDnsRequest(info);
                                    break;
                                } else if (Transport_Type.updateDetails)
                                    new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
                                else
                                    new Transport_Type().sendProvisioningRequest(info);
                                break;
                            }

                            // Copied out so the check below uses the length kept in the variable
                            // declared outside the try.
                            pacRecvLenTcp = pacRecvLenTcp2;

                            if (pacRecvLenTcp == lengthOfMsg) {
                                // showInit is cleared on any complete reply, even when
                                // ignoreMoreReq stops the processing.
                                Transport_Type.showInit = false;
                                if (!IncomingInformation.ignoreMoreReq) {
                                    Log.d("ng", "Tcp once success ");
                                    Transport_Type.provInfo = incInfo;
                                    // The false flag marks a provisioning reply, not a BS one.
                                    incInfo.processInformation(message_received, pacRecvLenTcp, false);
                                }
                            } else {
                                Log.d("ng", "Error 1");
                                clientSocket.close();
                                byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
                                Log.d("ng", "New Packet  " + msg[0] + " " + msg[1]);
                                int len = new PacketStructure().twoByteToInt(msg, 2);
                                int final_length = ProvisioningProxy.encrypt(msg, len);
                                if (final_length <= 0) {
                                    Log.d("ng", "Encryption failed because of insufficient memory");
                                }
                                info = Arrays.copyOfRange(msg, 0, final_length);
                                if (isDnReq) {
                                    new Transport_Type().sendDnsRequest(info);
                                    break;
                                } else if (Transport_Type.updateDetails)
                                    new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
                                else
                                    new Transport_Type().sendProvisioningRequest(info);
                                break;
                            }

                            if (clientSocket != null) {
                                try {
                                    clientSocket.close();
                                } catch (IOException e1) {
                                    Log.e("ng", "Socket closing" + Log.getStackTraceString(e1));
                                }
                            }
                            // The provisioning branch always ends here or earlier, so it never
                            // reaches the balance code below.
                            break;
                        }

                        /*Send Balance Check Packet*/
                        Transport_Type.balanceThreadRunning = 1;
                        // Slots wait 2, 3 and 5 seconds. If the previous slot took 700 ms, the
                        // next sleep is 3000 - 700 = 2300 ms; Math.max keeps it at 0 when a round
                        // trip outlasts the slot.
                        if (attempt == 0) {
                            sleeptime = 2; //sleep for 2 sec
                        } else if (attempt == 1) {
                            sleeptime = 3; //sleep for 3 sec
                        } else {
                            sleeptime = 5; //sleep for 5 sec
                        }

                        /*Balance to be checked after sleeptime sec*/
                        Thread.sleep(Math.max(0, sleeptime*1000-diffTime));

                        // Checked after the sleep, so a stop request set during the wait ends the
                        // loop before the next connection.
                        if (IncomingInformation.stopBalanceRequest)
                            break;

                        // This Timer is given the socket from before the reconnect below, not the
                        // new one.
                        new Thread(new Timer(clientSocket, this, 2)).start();

                        if (clientSocket != null)
                            clientSocket.close();   // the previous slot's
                        // Each slot opens a fresh connection and sends the same info.
                        clientSocket = connect(new Socket());
                        clientSocket.setSoTimeout(tcpTimeout);
                        outToServer = clientSocket.getOutputStream();
                        input = clientSocket.getInputStream();

                        // Timing starts before the write, so diffTime covers sending, waiting and
                        // processing.
                        timeBalanceStart = System.currentTimeMillis();
                        byte[] temp = new byte[1024 * 8];
                        temp[0] = (byte) ((info.length >> 8) & 0xff);
                        temp[1] = (byte) (info.length & 0xff);
                        System.arraycopy(info, 0, temp, 2, info.length);
                        outToServer.write(temp, 0, info.length + 2);
                        outToServer.flush();

                        int lengthRead = input.read(); //Length of packet received
                        // A stream closed during the header moves to the next slot and leaves
                        // diffTime from the last complete slot.
                        if (lengthRead == -1)
                            continue;
                        int lengthOfMsg = 0xff & lengthRead; //Converting to int from byte

                        lengthRead = input.read(); //length of packet
                        if (lengthRead == -1)
                            continue;
                        lengthOfMsg = 0xff & lengthRead | lengthOfMsg << 8; //Converting to int from byte

                        pacRecvLenTcp = 0;
                        do {

                            //Reading the received data
                            lengthRead = input.read(message_received, pacRecvLenTcp, lengthOfMsg - pacRecvLenTcp);
                            if (lengthRead < 0)
                                break;
                            else
                                pacRecvLenTcp += lengthRead;

                        } while (pacRecvLenTcp < lengthOfMsg);

                        Log.d("ng", "Packet Length received =  " + pacRecvLenTcp);
                        // A short reply is dropped and the next slot is tried.
                        if (pacRecvLenTcp < lengthOfMsg)
                            continue;

                        // With BalProxyFlag set, getProxyPacket unwraps the reply first, and the
                        // length of the returned array is used instead of pacRecvLenTcp.
                        if (IncomingInformation.BalProxyFlag) {
                            byte[] recv_data = ProvisioningProxy.getProxyPacket(
                                    message_received, pacRecvLenTcp);
                            incInfo.processBalanceInformation(recv_data, recv_data.length);
                        } else {
                            incInfo.processBalanceInformation(
                                    message_received, pacRecvLenTcp);
                        }
                        Log.d("ng", "Index= " + attempt);

                        timeBalanceEnd = System.currentTimeMillis();
                        diffTime = timeBalanceEnd - timeBalanceStart;

                        // A pending restart request is consumed here, and the slots begin again
                        // from the 2-second wait with no deduction.
                        if (Transport_Type.balanceSlotRestart == 1) {
                            Transport_Type.balanceSlotRestart = 0;
                            attempt = -1; // the loop's increment makes it the first slot
                            diffTime = 0;
                        }
                    } catch (Exception e) {
                       // An exception with no message skips the permission check below; it only
                       // closes the socket and, for provisioning, sends the rebuilt packet.
                       if(e.getMessage()==null){

                           if (clientSocket != null) {
                               try {
                                   clientSocket.close();
                               } catch (IOException e1) {
                                   e1.printStackTrace();
                               }
                           }

                           // Balance failures fall through to the next slot; a provisioning
                           // failure while the network is marked off also goes on to the next
                           // pass.
                           if (!isBalance && !Transport_Type.networkOff) {

                               if (!IncomingInformation.ignoreMoreReq) {
                                   Transport_Type.provInfo = null; // clearing the details
                               }

                               byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
                               Log.d("ng", "New Packet  " + msg[0] + " " + msg[1]);
                               int len = new PacketStructure().twoByteToInt(msg, 2);
                               int final_length = ProvisioningProxy.encrypt(msg, len);
                               if (final_length <= 0) {
                                   Log.d("ng", "Encryption failed because of insufficient memory");
                               }
                               info = Arrays.copyOfRange(msg, 0, final_length);
                               if (isDnReq) {
                                   new Transport_Type().sendDnsRequest(info);
                                   break;
                               } else if (Transport_Type.updateDetails)
                                   new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
                               else
                                   new Transport_Type().sendProvisioningRequest(info);
                               break;
                           }
                       }
                       else{

                       // A permission error marks the network as off, stores the reason, posts
                       // message 0 to the handler and ends the loop in every mode.
                       if(e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES")) {
                           Transport_Type.networkOff = true;
                           Transport_Type.networkReason = "Permission Denied. Please check your permission settings";
                           Message m1 = Message.obtain(MainActivity.handler_, 0);
                           m1.sendToTarget();
                           break;
                       }

                        if (clientSocket != null) {
                            try {
                                clientSocket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        if (!isBalance && !Transport_Type.networkOff) {

                            if (!IncomingInformation.ignoreMoreReq) {
                                Transport_Type.provInfo = null; // clearing the details
                            }

                            byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
                            Log.d("ng", "New Packet  " + msg[0] + " " + msg[1]);
                            int len = new PacketStructure().twoByteToInt(msg, 2);
                            int final_length = ProvisioningProxy.encrypt(msg, len);
                            if (final_length <= 0) {
                                Log.d("ng", "Encryption failed because of insufficient memory");
                            }
                            info =  Arrays.copyOfRange(msg, 0, final_length);
                            if(isDnReq){
                                new Transport_Type().sendDnsRequest(info);
                                break;
                            }
                            else if (Transport_Type.updateDetails)
                                new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
                            else
                                new Transport_Type().sendProvisioningRequest(info);
                            break;
                        }
                       }

                    }
                }
                // After the loop, balance mode lowers balanceThreadRunning, drops any pending slot
                // restart and closes the last slot's socket.
                if (isBalance) {
                    Transport_Type.balanceThreadRunning = 0;

                    if (Transport_Type.balanceSlotRestart == 1) {
                        Transport_Type.balanceSlotRestart = 0;
                    }
                    if (clientSocket != null) {
                        try {
                            clientSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // Connects the attempt's socket; Send_SSL puts TLS over it.
    Socket connect(Socket socket) throws IOException {
        // The host is resolved with InetAddress.getByName. A failed lookup throws
        // UnknownHostException, an IOException, which run handles like any other failed attempt.
        socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);
        return socket;
    }
}
