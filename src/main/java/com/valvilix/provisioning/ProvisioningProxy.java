package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.bahraincall.MainActivity;

import java.util.Arrays;

/**
 * The Class ProvisioningProxy wraps provisioning data into proxy packets and unwraps the proxy responses.
 */
public class ProvisioningProxy {
	/** The pack. */
	private static PacketStructure pack = new PacketStructure();
	
	/** The Constant PROVISIONING_REQUEST. */
	private static final int PROVISIONING_REQUEST = 1;
	
	/** The Constant PROVISIONING_RESPONSE_SUCCESS. */
	private static final int PROVISIONING_RESPONSE_SUCCESS = 5;
	
	/** The Constant PROVISIONING_RESPONSE_NOT_ALLOWED. */
	private static final int PROVISIONING_RESPONSE_NOT_ALLOWED = 6;
	
	/** The Constant TRANSACTION. */
	private static final int TRANSACTION = 531;
	
	/** The Constant OPCODE. */
	private static final int OPCODE = 513;	
	
	/** The Constant DATA. */
	private static final int DATA = 533;
	
	/**
	 * Creates the proxy packet.
	 * 
	 * @param data The information to be sent to the server.
	 * @param transactionId The transactionId.
	 * @param opCode The OpCode.
	 * @return byte[] The message to be sent to the server.
	 */
	public static byte[] createProxyPacket(byte[] data, String transactionId, String opCode)
	{
		byte[] packet = new byte[data.length + transactionId.length() + opCode.length() + 16 + 3];
		packet[0] = 0;																														
		pack.prepareMessage(packet, PROVISIONING_REQUEST);
		
		pack.addAttribute(TRANSACTION, transactionId.getBytes(), packet);
		pack.addAttribute(OPCODE, opCode.getBytes(), packet);
		pack.addAttribute(DATA, data, packet);
		
		int final_length = encrypt(packet, pack.twoByteToInt(packet, 2));
		Log.d("ng", "Packet Length="+data.length + " " + data[0] + " " + data[1] + " " + data[data.length - 2] + " " + data[data.length - 1] );
		Log.d("ng", "Length After enc =" + final_length);
		
		if(final_length > 0)																														//length of encrypted packet
			packet = Arrays.copyOfRange(packet,0,final_length);
		else
			packet = null;
		return packet;
	}
	
	/**
	 * Gets the proxy packet.
	 * 
	 * @param msg The information to be converted to the normal form.
	 * @param length The length of the msg.
	 * @return byte[] The information in normal form.
	 */
	public static byte[] getProxyPacket(byte[] msg, int length)
	{
		int index=0;
		byte[] recv_data = null;
		int messageType = 0;
		int messageLength = 0;
		byte[] transactionId;
		Log.d("ng", "BSS Success received  1");
		
		int  final_length = decrypt(msg, length);
		Log.d("ng", "BSS Success received  2 " + final_length + "   "+length);
		if(final_length > 0)
		{
		messageType = pack.twoByteToInt(msg, index);												//message type
		index += 2;
		
		Log.d("ng", "MessageType=" + messageType);
		
		messageLength = pack.twoByteToInt(msg, index);											//message length
		Log.d("ng", "MessageLength=" + messageLength);
		index += 2;
		
		if(messageType == PROVISIONING_RESPONSE_SUCCESS)
		{
			Log.d("ng", "BSS Success received");
			while(index < messageLength)
			{	
				int attributeType = pack.twoByteToInt(msg, index);									//AVP type
				index += 2;
				
				int attributeLength = pack.twoByteToInt(msg, index);									//AVP length
				index += 2;
				
				switch(attributeType)
				{
					case TRANSACTION:
							transactionId = new byte[attributeLength];
							System.arraycopy(msg, index, transactionId, 0, attributeLength);					//Transaction Id
							Log.d("ng", "TransactionId="+ transactionId + " Length=" + transactionId.length );
							break;
					
					case DATA:
							Log.d("ng", "Data Length=" + attributeLength);
							recv_data = new byte[attributeLength];
							System.arraycopy(msg, index, recv_data, 0, attributeLength);		// Data for Provisioning Init
							Log.d("ng", "Length After dec =" + recv_data.length);
							return recv_data;							
							
				}
				index = index + attributeLength;									//increment index to size os AVP length in Bytes
			}	
		}
		else if(messageType == PROVISIONING_RESPONSE_NOT_ALLOWED)
		{
			Message m1 = Message.obtain(MainActivity.handler_, 14);
			m1.sendToTarget();
		}
		}
		return recv_data;
	}
	
	/**
	 * Encrypt.
	 * 
	 * @param data_arr The array to be encrypted.
	 * @param length The length of the array.
	 * @return int The final length of the array.
	 */
	public static int encrypt(byte[] data_arr,int length)
	{
		int key_start_index = 0, key_length = 0, present_key_index = 0;
		
		if(!(data_arr == null) && length < (data_arr.length - 2) && (length>0))					// length -> packet_length
		{
			int mid = length/2;
			key_start_index = getRandomNum(mid/2, mid) & 0x7f;
			key_length = getRandomNum(4,mid/2) & 0x7f;
			Log.d("ng", "Key index =  " + key_start_index + " key length = " + key_length );
			for(int i=0; i<length; i++)
			{
				if(i==key_start_index)
				{
					i=i+key_length-1;
				}
				else
				{
					data_arr[i] = (byte)(data_arr[i] ^ data_arr[key_start_index+present_key_index]);
					present_key_index= (present_key_index+1)%key_length;
				}
				
			}
			
			data_arr[length] = (byte)key_start_index;
			data_arr[length+1] = (byte)key_length;
			length += 2;
			
			for(int i=0; i<length; i++)
			{
				data_arr[i] = (byte)(data_arr[i] ^ (byte)length);
			}
		}
		else
		{
			Log.d("ng", "Length =" + length + " L1=" + (data_arr.length-3) );
			length = -1;
		}		
		
		return length;
	}
	
	/**
	 * Decrypt.
	 * 
	 * @param data_arr The array to be decrypted.
	 * @param length The length of the array.
	 * @return int The final length of the array.
	 */
	public static int decrypt(byte[] data_arr, int length)
	{
		int key_start_index = 0, key_length = 0, present_key_index=0;
		if(!(data_arr==null) && length > 0)
		{
			Log.d("ng", "Key bytes "+ data_arr[length-3] + "  " + data_arr[length-2] + "   " + data_arr[length-1]);
			for(int i=0; i<length; i++)
			{
				data_arr[i] = (byte)(data_arr[i] ^ (byte)length);
			}
			key_start_index = (data_arr[length-2] & 0xff);
			data_arr[length-2] = 0;
			key_length = (data_arr[length-1] & 0xff);
			data_arr[length-1] = 0;
			length = length-2;
			Log.d("ng", "Decrypted length " + length + " key_start_index=" +key_start_index + " key_length=" + key_length);
			for(int i=0; i<length; i++)
			{
				if(i==key_start_index)
				{
					i+=key_length-1;
					continue;
				}
				data_arr[i] = (byte)(data_arr[i] ^ data_arr[key_start_index+present_key_index]);
				present_key_index= (present_key_index + 1)%key_length ;
				
			}
		}
		else
		{
			length = -1;
		}
		return length;
	}
	
	
	//=============================================================================================================
	
	/**
	 * Gets the random num.
	 * 
	 * @param min The min number.
	 * @param max The max number.
	 * @return int The random number.
	 */
	private static int getRandomNum(int min, int max)
	{
		if(min<max)
		return min+((int)((Math.random()*100)%(max-min)));
		else
		return min;
	}
}
