/*
 * Chooses a virtual IPv4 address for the tunnel that avoids the given routes and the device's own
 * IPv4 addresses. Dotted-quad strings become 32-bit values held in longs. Local addresses are
 * added as /32 routes, and everything is sorted by address. A candidate starting at a fixed base
 * is pushed past each block that contains it, then converted back to dotted form as a /32, or an
 * exception is thrown if it reaches the upper bound.
 */
package com.garsadex.atrust.sdp_tunnel;

import android.util.Pair;

import com.garsadex.atrust.SdpLog.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VirtualIpSetter {
    public static long ipToLong(String str) {
        String[] arr = str.split("\\.");
        
        // Anything other than exactly four dot-separated parts yields 0 instead of throwing.
        if (arr.length != 4) {
            Log.i("VirtualIpSetter-Java", "ipToInt failed, ip invalid.str:" + str);
            return 0;
         }
        return (Long.parseLong(arr[0]) << 24) + (Long.parseLong(arr[1]) << 16) + (Long.parseLong(arr[2]) << 8) +  (Long.parseLong(arr[3])); 
    }

    public static HashSet<Pair<Long, Integer>> toLongRoutes(Set<Pair<String, Integer>> route) {
        HashSet<Pair<Long, Integer>> longPairRoutes = new HashSet<>();
        for (Pair<String, Integer> p : route) {
            // Routes that map to the same address and prefix collapse into one set entry.
            longPairRoutes.add(new Pair<>(ipToLong(p.first), p.second));
        }
        return longPairRoutes;
    }

    public static List<Long> ipListToLongs(List<String> list) {
        List<Long> longlist = new ArrayList<>(list.size());
        for (String ip : list) {
            longlist.add(ipToLong(ip));
        }
        return longlist;
    }

    public static String longToIp(int x) {
        return (x >>> 24) + "." +
                (((x << 8) >>> 8) >>> 16) + "." +
                (((x << 16) >>> 16) >>> 8) + "." +
                ((x << 24) >>> 24);
    }

    // Walks the sorted routes and local addresses upward from 2.3.2.1, skipping every covered
    // range and any .0/.255 host part, and returns the first free address as a /32.
    public static Pair<String, Integer> chooseVirtualIp(Set<Pair<String, Integer>> route) throws Exception {
        List<String> localIP = getLocalIpv4List();
        List<Long> longlocalIP = ipListToLongs(localIP);
        HashSet<Pair<Long, Integer>> longPairRoutes = toLongRoutes(route);

        Log.i("VirtualIpSetter-Java", "getAddressAuto localip:" + localIP + " route:" + route);
        long beginAddrLong = ipToLong("2.3.2.1");
        long endAddrLong = ipToLong("5.3.3.3");
        for (Long addr : longlocalIP) {
            // Each local address becomes a single-host block that the candidate must step over.
            longPairRoutes.add(new Pair<Long, Integer>(addr, 32));
        }

        List<Pair<Long, Integer>> longPairRoutesList = new ArrayList<>(longPairRoutes);
        // Sorting uses only the address, not the prefix. Ascending order lets one upward pass
        // work, because the candidate only ever grows.
        Collections.sort(longPairRoutesList, (o1, o2) -> compareAddresses(o1, o2));

        for (Pair<Long, Integer> p: longPairRoutesList) {
            Log.i("VirtualIpSetter-Java", "getAddressAuto process address:" + p.first + " " + longToIp((int)(long)p.first) + "/" + p.second);
            if (p.first >>> (32 - p.second) == beginAddrLong >>> (32 - p.second)) {
                beginAddrLong = (p.first | (0xffffffffL >>> p.second)) + 1;
            }

            long low = 0xff & beginAddrLong;
            if (low == 0xff) {
                beginAddrLong = beginAddrLong + 2;
            } else if (low == 0) {
                beginAddrLong = beginAddrLong + 1;
            }
        }

        String addrStr = longToIp((int)beginAddrLong);
        Log.i("VirtualIpSetter-Java", "getAddressAuto final ip:" + addrStr);

        if (beginAddrLong >= endAddrLong) {
            Log.e("VirtualIpSetter-Java", "This machine has so many 2.3.2.xxx ip, Virtual ip set failed!");
            throw new Exception("ip over!");
        }

        Log.i("VirtualIpSetter-Java", "Set virtual ip as:" + addrStr);
        return new Pair<String, Integer>(addrStr , 32);
    }

    private static int compareAddresses(Pair<Long, Integer> a, Pair<Long, Integer> b) {
        if (a.first < b.first) return -1;
        if (a.first > b.first) return 1;
        return 0;
    }

    private static List<String> getLocalIpv4List() {
        List<String> ipv4 = new ArrayList<>();
        try {
            // If a SocketException occurs, the addresses gathered so far are returned, which may
            // be none.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface netWorkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netWorkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress netIpAddress = enumIpAddr.nextElement();
                    if (netIpAddress instanceof Inet4Address) {
                        ipv4.add(netIpAddress.getHostAddress());
                    }
                }
            }

        } catch (SocketException e) {
            Log.e("VirtualIpSetter-Java", "getLocalIPList failed.", e);
        }
        return ipv4;
    }
}
