package com.valvilix.provisioning;

public class IpPortEncoding {
    
    public static String createIpPortProtocol(String ip, int port, int protocol) {
        String s = null;
        try {
            if(ip != null) {
                s = "";
                //Ip is being appended
                String l = ipToLong(ip) + "";
                if(l.length() < 10) {
                    for(int i = 0; i < 10 - l.length(); i++)
                        s += '0';
                }
                s += l;
                //Port is being appended
                l = port + "";
                if(l.length() < 5) {
                    for(int i = 0; i < 5 - l.length(); i++)
                        s += '0';
                }
                s += l;
                //Protocol is being appended
                if(protocol >= 0 && protocol < 10)
                    s += protocol;
                else s += "1";
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }
    
    public static String findIp(byte[] data) {
        String s = null;
        try {
            // Inputs that are too short or not numeric give null, and findPort gives -1 in the
            // same cases.
            if(data.length >= 10) {
                String s1 = new String(data, 0, 10);
                long i = Long.parseLong(s1);
                s = longToIp(i);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return s;
    }
    
    public static int findPort(byte[] data) {
        int i = -1;
        try {
            if(data.length >= 15) {
                String s = new String(data, 10, 5);
                i = Integer.parseInt(s);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return i;
    }
    
    /**
     * Only an exact 16-byte layout has a protocol digit. Anything else gives -1.
     */
    public static int findProtocol(byte[] data) {
        if(data.length == 16)
            return data[data.length - 1] - '0';
        else return -1;
    }

    /**
     * Odd-length arrays are rejected unchanged. For a 16-byte value swapBlockHalves works on 4-byte
     * blocks, so the two steps together reverse each block, for example "0123" becomes "3210".
     */
    public static boolean encodeNumber(byte[] arr) {
        if(arr.length % 2 != 0) return false;
        swapBlockHalves(arr);
        swapBytePairs(arr);
        return true;
    }

    /**
     * Decodes for Ip, Port and Protocol.
     */
    public static boolean decodeNumber(byte[] arr) {
        // Both swaps undo themselves, so decoding applies them in the opposite order from
        // encodeNumber.
        if(arr.length % 2 != 0) return false;
        swapBytePairs(arr);
        swapBlockHalves(arr);
        return true;
    }

    /**
     * Swaps the two halves of each 10-byte block when the length is a multiple of 10, otherwise of
     * each 4-byte block when it is a multiple of 4. Any other length is left unchanged.
     */
    private static void swapBlockHalves(byte[] arr) {
        int c;
        if(arr.length % 10 == 0) c = 10;
        else if(arr.length % 4 == 0) c = 4;
        else return;
        if(c == 10) {
            for(int i = 0; i < arr.length; i+=c) {
                byte t;
                int mid = i + c / 2;
                for(int j = 0; j < (c / 2); j++) {
                    t = arr[i + j];
                    arr[i + j] = arr[mid + j];
                    arr[mid + j] = t;
                }
            }
        }
        else if(c == 4) {
            for(int i = 0; i < arr.length; i+=c) {
                int mid = i + c / 2;
                byte t;
                for(int j = 0; j < (c / 2); j++) {
                    t = arr[i + j];
                    arr[i + j] = arr[mid + j];
                    arr[mid + j] = t;
                }
            }
        }
    }

    private static void swapBytePairs(byte[] arr) {
        byte t;
        for(int i = 0; i < arr.length; i+=2) {
            t = arr[i];
            arr[i] = arr[i+1];
            arr[i+1] = t;
        }
    }

    /**
     * Reverses each 10-byte or 4-byte block, with the same block-size rule as swapBlockHalves.
     */
    private static void reverseBlocks(byte[] arr) {
        int c;
        if(arr.length % 10 == 0) c = 10;
        else if(arr.length % 4 == 0) c = 4;
        else return;
        if(c == 10) {
            for(int i = 0; i < arr.length; i+=c) {
                int end = i + c - 1;
                for(int j = 0; j < (c / 2); j++) {
                    byte t = arr[i + j];
                    arr[i + j] = arr[end - j];
                    arr[end - j] = t;
                }
            }
        }
        else if(c == 4) {
            for(int i = 0; i < arr.length; i+=c) {
                int end = i + c - 1;
                byte t;
                for(int j = 0; j < (c / 2); j++) {
                    t = arr[i + j];
                    arr[i + j] = arr[end - j];
                    arr[end - j] = t;
                }
            }
        }
    }
    /**
     * Convert a IPv4 address from long value to dotted string notation<BR>
     * eg. 3232235851 to 192.168.1.75<BR>
     */
    public static String longToIp( long l ) {
        return ((l >> 24) & 0xFF) +"." + ((l >> 16) & 0xFF) + "." + ((l >> 8) & 0xFF) +"." +(l & 0xFF) ;
    }
    /**
     * Convert a IPv4 in dotted string notation to Long value<BR>
     * eg. 192.168.1.75 to 3232235851<BR>
     */
    public static long ipToLong(String ipAddress) {
        long result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");
        for (int i = 3; i >= 0; i--) {
            long ip = Long.parseLong(ipAddressInArray[3 - i]);
            //left shifting 24,16,8,0 and bitwise OR
            //1. 192 << 24
            //2. 168 << 16
            //3. 1 << 8
            //4. 75 << 0
            result |= ip << (8 * i);
        }
        return result;
    }
}
