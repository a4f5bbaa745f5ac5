/*
 * Runs one request/response exchange with a server over a plain TCP socket on its own thread. It
 * wraps info with HttpWrapUnwrap, writes it, reads the reply up to the first blank line, unwraps
 * it and passes it to IncomingInformation. The constructor flags pick one of three paths: a
 * provisioning request that stops at its first success, a balance request spread over up to three
 * timed slots, or a BS request. A second BS request to an ip already in the shared static
 * bsInProgress set is refused. Threads share state through static fields of Transport_Type and
 * IncomingInformation.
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
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Class Send_Http represents the Client aspect for the HTTP Transport Module. 
 */
public class Send_Http implements Runnable
{

	/** The output stream. */
	OutputStream outToServer;
	
	/** The client socket. */
	Socket clientSocket;
	
	/** The information to send and the received message. */
	byte[] info, message_received;
	
	/** The ip address. */
	String ip;
	
	/** The port. */
	int port;
	
	/** The type. */
	Transport_Type type;
	
	/** The send_len. */
	int send_len;
	
	/** The incoming information. */
	IncomingInformation incInfo;
	
	/** The input stream. */
	InputStream input;
	
	/** The tcp timeout. */
	int tcpTimeout;
	
	/** The is balance. */
	boolean isBalance = false;
	
	/** The time balance start. */
	long timeBalanceStart;
	
	/** The time balance end. */
	long timeBalanceEnd;
	
	/** The ctr. */
	int ctr;
	
	/** The is bs request. */
	boolean isBsRequest;
	
	/** The BS addresses whose request is under way. */
	static Set<String> bsInProgress = Collections.synchronizedSet(new HashSet<String>());
	
	/** The is dn req. */
	boolean isDnReq;
	
	/**
	 * Instantiates a new Send_Http.
	 * 
	 * @param sendInfo The information to be sent to the server.
	 * @param ip The ip address of the server.
	 * @param port The port of the server.
	 * @param isBalance flag to check if it is balance request or not.
	 * @param isBsRequest flag to check if it is BSS request or not.
	 * @param isDnReq flag to check if it is provisioning or dns request.
	 */
	public Send_Http(byte[] sendInfo, String ip, int port, boolean isBalance, boolean isBsRequest, boolean isDnReq)
	{
		int len;
		this.ip = ip;
		this.port = port;
		len = sendInfo.length;
		// Used both as the connect timeout and as the read timeout, in milliseconds.
		tcpTimeout = 10000;
		info = sendInfo;
		// Only a placeholder; every path that succeeds replaces it with the unwrapped reply.
		message_received = new byte[4096];
		incInfo = new IncomingInformation();
		this.isBalance = isBalance;
		ctr=1;
		this.isBsRequest = isBsRequest;
		this.isDnReq = isDnReq;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run(){
		// This local shadows the field and counts BS attempts only.
		int ctr = 1;
		// The BS attempt limit comes from shared preferences and defaults to 0. It is capped at 2
		// below, and with 0 no attempt is made at all.
		int count = MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);
		int index = 0;
		long diffTime = 0;
		// Balance requests always run; any other request runs only while ignoreMoreReq is false.
		if(isBalance || !IncomingInformation.ignoreMoreReq)
		{
			if(!isBsRequest){										//If not a BSS request then send information to the server.
					
				Log.d("ng", "Inside dum http");
				if(Transport_Type.provInfo == null)
				{
					Transport_Type.showInit = true;
				}
				try
				{		
				// A non-BS request empties the whole set, so BS addresses that are still marked
				// become free again. Any exception here is swallowed.
				if (!bsInProgress.isEmpty()){
					bsInProgress.clear();
				}
				}
				
				catch(Exception ex){
					
				}
				
				// Up to three passes. A non-balance request leaves the loop on success, and most
				// of its failures also leave it from the catch after a rebuilt request is handed
				// on.
				for(index = 0; index < 3; index++)
				{
					try
					{
							if(!isBalance){
								clientSocket = new Socket();
								new Thread(new Timer(clientSocket, this, 4)).start();
					       	    clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);
					       	    clientSocket.setSoTimeout(tcpTimeout);
									outToServer = clientSocket.getOutputStream();
									
									input = clientSocket.getInputStream();
									
									byte[] temp = HttpWrapUnwrap.httpWrapClientSide(info, info.length);
									Log.d("ng", "length of http wrapper: " + temp.length);
									outToServer.write(temp, 0, temp.length);
									
									outToServer.flush();
									Log.d("ng", "Http msg sent to server successfull");
									
									byte[] recvMsg = receiveHttpMsg(input);
									if(recvMsg == null || recvMsg.length <= 0)
									{
										Log.d("ng", "Http msg -> no rcvMsg rcvd");
										
									}
									
									message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg);
		                            
									// Cleared once a reply has been unwrapped, whatever that reply
									// holds.
									Transport_Type.showInit=false;
		                            
									{
										if(!IncomingInformation.ignoreMoreReq)
										{
											Log.d("ng","Http once success");
											Transport_Type.provInfo = incInfo;
											// The false flag marks this as the non-BS path; the BS
											// path passes true.
											incInfo.processInformation(message_received, message_received.length, false);
										}
									}
									
		                            if(clientSocket != null)
										try {
											clientSocket.close();
										} catch (IOException e) {
											Log.e("ng","Socket closing"+Log.getStackTraceString(e));
										}
									
									break;

							}
					
						// Set while the balance slots run and reset to 0 after the loop.
						Transport_Type.balanceThreadRunning = 1;
						long millis;
						
						// The slot delays are 2000, 3000 and 5000 ms, less the previous round
						// trip. For example, if slot 0 took 800 ms, slot 1 sleeps 2200 ms. A 6000
						// ms trip before slot 2 gives max(0, -1000), so slot 2 does not sleep.
						if(index == 0)
						{
							millis = 2000;
						}
						else if(index == 1 )
						{
							millis = 3000;
						}
						else
						{	
							millis = 5000;
						}
						Thread.sleep(Math.max(0, millis-diffTime));
						
						// Checked after the sleep, so a stop raised during the wait skips the
						// send.
						if(IncomingInformation.stopBalanceRequest)
						{
							break;
						}
						new Thread(new Timer(clientSocket, this, 4)).start();
						if(clientSocket != null)
							clientSocket.close();						// the previous slot's
			       	    clientSocket = new Socket();
			       	    clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);
						
						clientSocket.setSoTimeout(tcpTimeout);
						outToServer = clientSocket.getOutputStream();
						input = clientSocket.getInputStream();
						// Taken after the connect, so diffTime measures the write, read and
						// processing but not the connect.
						timeBalanceStart = System.currentTimeMillis();
						
						byte[] temp = HttpWrapUnwrap.httpWrapClientSide(info, info.length);
						Log.d("ng", "length of http wrapper: " + temp.length);
						outToServer.write(temp, 0, temp.length);
						outToServer.flush();
						Log.d("ng", "Http msg sent to server successfull");
						
						byte[] recvMsg = receiveHttpMsg(input);
						if(recvMsg == null || recvMsg.length <= 0)
						{
							Log.d("ng", "Http msg -> no rcvMsg rcvd");
							
						}
						
						// With the proxy flag set, the unwrapped reply is decrypted in place by
						// getProxyPacket and only its DATA attribute is processed.
						if(IncomingInformation.BalProxyFlag)
						{
							message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg);
							byte[] recv_data = ProvisioningProxy.getProxyPacket(message_received, message_received.length);	
							System.out.println("Inside Balance proxy HTTP." + recv_data.length);
							incInfo.processBalanceInformation(recv_data, recv_data.length);
							
						}
						else
						{	
							message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg);
							System.out.println("Outside Balance proxy HTTP." + message_received.length);
							incInfo.processBalanceInformation(message_received, message_received.length);
						}
						
						Log.d("ng", "Index= "+ index);
						timeBalanceEnd = System.currentTimeMillis();
						diffTime = timeBalanceEnd-timeBalanceStart;
						if(Transport_Type.balanceSlotRestart==1)					// restart the balance slots from the first one
						{
							Transport_Type.balanceSlotRestart=0;
							index = -1;							// the loop's increment makes it the first slot
							// Together with index = -1, this makes the restarted first slot sleep
							// the full 2000 ms.
							diffTime = 0;
						}
					}
					catch(Exception except)
					{
						// A null message comes from exceptions such as a NullPointerException.
						// These are handled like any other failure, except that the loop does not
						// end after the resend.
						if(except.getMessage()==null){
							
							if(clientSocket != null)
							{
								try {
									clientSocket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							if(!isBalance && !Transport_Type.networkOff){
								
								if(!IncomingInformation.ignoreMoreReq)
									Transport_Type.provInfo = null;
								// A copy is made because encrypt XORs the bytes in place. It reads
								// the plain length from bytes 2–3 and appends two key bytes, so
								// the stored infoWithoutChange stays unencrypted.
								byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange,0,Information.infoWithoutChange.length);
								Log.d("ng", "New Packet  "+msg[0]+" "+msg[1]);
								
								int final_length = ProvisioningProxy.encrypt(msg,new PacketStructure().twoByteToInt(msg, 2));			// Returns the length of encrypted Pdu
								if (final_length <= 0)
								{
									Log.d("ng", "Encryption failed because of insufficient memory");
								}
								
								info = Arrays.copyOfRange(msg, 0, final_length);
								// The rebuilt request goes out through a new Transport_Type as a
								// DNS request, a details update or a plain provisioning request.
								// The break then leaves any further retry to that request.
								if(isDnReq)
								{
									new Transport_Type().sendDnsRequest(info);
									
								}
								else if(Transport_Type.updateDetails)
								{
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
								}
								else 
								{
									new Transport_Type().sendProvisioningRequest(info);
								}
								
								break;
							}
							
						
						}
						else if(except.getMessage().contains("Permission denied") || except.getMessage().contains("EACCES"))
						{
							// A permission failure marks the network as off, with a reason, and
							// notifies the handler with what 0. The loop always ends here.
							Transport_Type.networkOff = true;
							Transport_Type.networkReason = "Permission Denied. Please check your permission settings";
							Message.obtain(MainActivity.handler_,0).sendToTarget();
							break;
						}
						else
						{
							// Other messages take the same rebuild-and-resend route as the
							// null-message case.
							if(clientSocket != null)
							{
								try {
									clientSocket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							if(!isBalance && !Transport_Type.networkOff){
								
								if(!IncomingInformation.ignoreMoreReq)
									Transport_Type.provInfo = null;
								byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange,0,Information.infoWithoutChange.length);
								Log.d("ng", "New Packet  "+msg[0]+" "+msg[1]);
								
								int final_length = ProvisioningProxy.encrypt(msg,new PacketStructure().twoByteToInt(msg, 2));			// Returns the length of encrypted Pdu
								if (final_length <= 0)
								{
									Log.d("ng", "Encryption failed because of insufficient memory");
								}
								
								info = Arrays.copyOfRange(msg, 0, final_length);
								if(isDnReq)
								{
									new Transport_Type().sendDnsRequest(info);
									break;
								}
								else if(Transport_Type.updateDetails)
								{
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
									break;
								}
								else 
								{
									new Transport_Type().sendProvisioningRequest(info);
									break;
								}
								
								
							}
							
						
						}
					}
				}
				
				// After the balance slots, the running flag and any pending restart request are
				// cleared, and the last slot's socket is closed.
				if(isBalance)
				{
					Transport_Type.balanceThreadRunning=0;
					if(Transport_Type.balanceSlotRestart==1)
					{
						Transport_Type.balanceSlotRestart=0;
					}
					if(clientSocket != null)
					{
						try {
							clientSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}		
			else
			{
				// add returns false when this ip is already in progress. The request is then
				// refused at the else below with message 14.
				if(bsInProgress.add(ip)){
					Log.d("ng", "BS 1 tcp "+ip+"  "+port);
					// At most two BS attempts are made, whatever is stored.
					if(count>2)
					{
						count=2;
					}
				while (ctr <= count)
			    {
					try
					{
				    clientSocket = new Socket();
					new Thread(new Timer(clientSocket, this, 4)).start();
		       	    clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);
				    
				    clientSocket.setSoTimeout(tcpTimeout);
				    outToServer = clientSocket.getOutputStream();
					
					input = clientSocket.getInputStream();
					
					{
						byte[] temp = HttpWrapUnwrap.httpWrapClientSide(info, info.length);
						Log.d("ng", "length of http wrapper: " + temp.length);
						outToServer.write(temp, 0, temp.length);
						outToServer.flush();
					}
					
					Log.d("ng", "Http msg sent to server successfull");
					
					byte[] recvMsg = receiveHttpMsg(input);
					// An empty or missing reply is not retried. The socket is closed, the ip
					// freed, the handler told with 14, and run returns.
					if(recvMsg == null || recvMsg.length <= 0)
					{
						Log.d("ng", "Http msg -> no rcvMsg rcvd");
						if(clientSocket != null)
							try {
								clientSocket.close();
							} catch (IOException e) {
								Log.e("ng","Socket closing"+Log.getStackTraceString(e));
							}
						
						bsInProgress.remove(ip);
						Message m1 = Message.obtain(MainActivity.handler_, 14);
						m1.sendToTarget();
						return;
					}
					
					message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg);
                   
					{
						if(!IncomingInformation.ignoreMoreReq)
						{
							Log.d("ng","Http once success 2");
							Transport_Type.showInit=false;
							Transport_Type.provInfo = incInfo;
							incInfo.processInformation(message_received, message_received.length,true);
						}
					}
					if(clientSocket != null)
						try {
							clientSocket.close();
						} catch (IOException e) {
							Log.e("ng","Socket closing"+Log.getStackTraceString(e));
						}
					}
					catch(Exception ex)
					{
						// On a failed attempt the socket is closed and the attempt counted.
						// provInfo is cleared unless further requests are being ignored. Only
						// after the last allowed attempt is the handler notified, and then the
						// loop tries again or ends.
						if(clientSocket != null)
							try {
								clientSocket.close();
							} catch (IOException e) {}
							ctr++;
							if(!IncomingInformation.ignoreMoreReq)
								Transport_Type.provInfo = null;
							if(ctr>count){
							Message m1 = Message.obtain(MainActivity.handler_, 14);
							m1.sendToTarget();
							}
							continue;
					}
					
						try
						{		
						// After a success the whole set is emptied, not just this ip, and the loop
						// ends.
						if (!bsInProgress.isEmpty()){
							bsInProgress.clear();
						}
						}
						catch(Exception ex){
							
						}
						break;
				} 
				// Frees the ip when every attempt has failed; after a success the set is already
				// empty.
				bsInProgress.remove(ip);									// free again for the next BS request
				
				// With a limit of 0 the loop never ran, so the failure notice is sent here.
				if(count == 0){
						Message m1 = Message.obtain(MainActivity.handler_, 14);
						m1.sendToTarget();
					}
			
		    }
				
				else
				{
					// A BS request for this ip is already under way, so this one is dropped with
					// the same notice.
					Message m1 = Message.obtain(MainActivity.handler_, 14);
					m1.sendToTarget();
				}
				
		}
	}
	}// end of run()
	
	
	/**
	 * Receive http msg.
	 * 
	 * @param in The input stream from which the data is to be received.
	 * @return byte[] The received data from the input stream.
	 */
	public static byte[] receiveHttpMsg(InputStream in)
	{
		// strategy to distinguish when we received message fully
		// strategy is to keep reading until we get 13+10+13+10 in continuous fashion
		// message ended with 13+10+13+10 is msg fully received
		Log.d("ng", "inside rcvhttpMSgs()");
		
		// Stays null on a timeout or any caught failure, so callers receive null.
		byte[] rcvMsg = null;
	
		int ctr = 0, count = 0;
		byte x;
		// The message is taken to end at the first CR LF CR LF, the blank line after the HTTP
		// headers. Bytes after it stay unread in the stream.
		byte[] bytelist = new byte[]{13, 10, 13, 10};
		// Everything read must fit in 8192 bytes. A longer message overruns the buffer, which is
		// caught below and returns null.
		byte[] buffer = new byte[8192];
		
		try
		{
			while (ctr != bytelist.length)
			{
					// At end of stream read returns -1, which is stored as byte -1. It never
					// matches, so reading goes on until the buffer overruns.
					x = (byte) in.read();
					buffer[count++] = x;
					
					// The match counter returns to 0 on any byte that breaks the sequence.
					if (x == bytelist[ctr])
					{
						ctr++;
					}
					else
					{
						ctr = 0;
					}
			}
			
			Log.d("ng","length of msg rcvd from server: " + count);
			System.out.println("length of msg rcvd from server: " + count);
			
			// Copied to an exact-size array, terminator included, so the result length equals
			// count.
			rcvMsg = new byte[count];											// rcvMsg have received msg from server
		    System.arraycopy(buffer, 0, rcvMsg, 0, count);
			
		}
		catch (SocketTimeoutException e) {
			System.out.println("HTTP: READ/ACCEPT-CONNECTION TIMEOUT");
		}
		catch (IndexOutOfBoundsException iob)
		{
			Log.e("ng","Provisioning init exception:"+Log.getStackTraceString(iob));
			Log.e("ng", "Error", iob);
		}
		catch (SocketException e) {
			// Returns null at once; the other caught failures reach the same null through rcvMsg.
			Log.e("ng","HTTP: CONNECTION RESET"+Log.getStackTraceString(e));
			return null;
		}
		catch (Exception e) {
			Log.d("ng","Exception in rcvMsg() -->  "+e);
			e.printStackTrace();
		}
		
		return rcvMsg;
		
	}// receiveHttpMsg
	
}
