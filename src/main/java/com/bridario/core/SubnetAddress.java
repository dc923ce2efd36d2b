package com.bridario.core;

import java.util.Locale;

class SubnetAddress{
    int prefixLength;
    String address;

    public SubnetAddress(String address, String netmask){
        this.address = address;
        prefixLength = netmaskToPrefix(netmask);
    }

    public static int netmaskToPrefix(String netmask){
        long netmaskLong = ipToLong(netmask);
        //set bit 32 so that counting the trailing zeroes also stops for a zero netmask
        netmaskLong += 0x00000000100000000L;
        //count trailing zeroes
        int zeroes = 0;
        while((netmaskLong & 1) == 0){
            zeroes++;
            netmaskLong >>= 1;
        }
        // If the netmask is correct, then the rest of the number should evaluate to 0x1ffffffff
        if(netmaskLong == 0x01ffffffffL >> zeroes){
            //if zeroes = 0 then the address is a /32 prefix (single address)
            return 32 - zeroes;
        }
        // we should never reach here in the case a netmask is valid
        // so we return /32 (a single address) since we did not receive a valid netmask
        return 32;
    }
    static long ipToLong(String addr) {
        String[] addrArray = addr.split("\\.");
        // The first octet is parsed as a long so that octets of 128 and up, shifted by 24, do not
        // overflow an int.
        return (Long.parseLong(addrArray[0]) << 24) + (Integer.parseInt(addrArray[1]) << 16)
                + (Integer.parseInt(addrArray[2]) << 8) + Integer.parseInt(addrArray[3]);
    }

    public long asLong(){
        return ipToLong(address);
    }

    // Changes the network (first) address of a subnet to the correct format
    // e.g. 192.168.68.42/24 --> 192.168.68.0/24
    // returns true if the address was modified
    public boolean maskAddress(){
        long addressLong = ipToLong(address);
        long mask = 0xffffffffL << (32 - prefixLength);
        long old =  addressLong;
        addressLong = addressLong & mask;
        if(old != addressLong){
            address = String.format(Locale.US,"%d.%d.%d.%d",
                    (addressLong & ~0xffffffL)>> 24,
                    (addressLong & 0x00FF_00_00L)>> 16,
                    (addressLong & 0x0000_FF_00L)>> 8,
                    (addressLong & 0x0000_00_FFL));
            return true;
        }
        return false;
    }

    @Override
    public String toString(){
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }

    public SubnetAddress(String address, int prefixLength){
        this.prefixLength = prefixLength;
        this.address = address;
    }
}
