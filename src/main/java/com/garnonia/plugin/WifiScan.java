/*
 * Finds devices on the connected Wi-Fi subnet that answer HTTP on port 80, and can pin the app's
 * traffic to Wi-Fi. The getDevices action works out the device's IPv4 address and prefix length,
 * fills pendingAddresses with the subnet's addresses, and hands each one to a CheckThread on a
 * pool of 13 threads. Each probe records a responder and its MAC from the ARP cache in ipMac, then
 * removes its own address. The probe that empties pendingAddresses calls callbackJs, which replies
 * through the stored cb. forceUseWifi and removeForceUseWifi bind and unbind the process to a
 * Wi-Fi network.
 */
package com.garnonia.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScan extends CordovaPlugin {
    /**
     * Probe results keyed by responding host, each with its MAC or an empty string; written
     * concurrently by the pool and read by callbackJs.
     */
    public ConcurrentHashMap<InetAddress,String> ipMac = null;
    /**
     * Addresses whose probe has not finished. Keys are byte arrays, which compare by identity, so
     * each probe removes exactly the array object it was given; the "1" values only mark presence.
     */
    public ConcurrentHashMap pendingAddresses = null;
    /**
     * Context of the latest getDevices call, answered later from callbackJs.
     */
    public CallbackContext cb;
    /**
     * This device's own address in dotted form, left out of the reply; null if it could not be
     * formed.
     */
    public String myIp;

    /**
     * Returns true for the three known actions, which tells Cordova the action was handled, and
     * false for any other.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getDevices")) {
            Log.v("cp","GET DEVICES");
            if (checkWifiOnAndConnected(cordova.getActivity())) {
                cb = callbackContext;
                pendingAddresses = new ConcurrentHashMap<>();
                ipMac = new ConcurrentHashMap<>();
                // Thirteen threads probe in parallel; with the 1200 ms connect timeout, a /24 of
                // 255 mostly silent addresses takes about 20 rounds, roughly 24 seconds.
                ExecutorService executor = Executors.newFixedThreadPool(13);
                WifiManager wifiManger =(WifiManager)cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
                if (wifiManger != null) {
                    DhcpInfo dhcpInfo = wifiManger.getDhcpInfo();
                    int ipAddress;
                    // handle little vs big endian
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        // Reversing puts the first octet in the top byte, the order that the
                        // masking below and the BigInteger conversion rely on.
                        ipAddress = Integer.reverseBytes(dhcpInfo.ipAddress);
                    } else {
                        ipAddress = dhcpInfo.ipAddress;
                    }
                    // toByteArray yields big-endian bytes, which InetAddress.getByAddress reads as
                    // the address octets.
                    byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
                    try {
                        myIp = InetAddress.getByAddress(ipByteArray).getHostAddress();
                    } catch (UnknownHostException e) {
                        myIp = null;
                    }
                    Log.v("cp","MY IP " + myIp);
                    // get netmask and calculate network address
                    int netmask = 0, netprefix = getIpv4Netmask(ipAddress);
                    // 0 means no interface holds the Wi-Fi address, so there is no subnet to scan.
                    if (netprefix == 0) {
                        callbackContext.error("");
                        return true;
                    }
                    for (int j = 0; j < netprefix; j++)
                        netmask |= (1 << 31 - j);
                    int network = ipAddress & netmask;
                    // get all needed ip addresses to scan
                    int numOfAddresses = (int) Math.pow(2, 32 - netprefix) - 1;
                    for (int i = 0; i < numOfAddresses; i++) {
                        byte[] addr = BigInteger.valueOf(network | i).toByteArray();
                        pendingAddresses.put(addr, "1");
                    }
                    // Every address is in the map before the first probe starts, so no probe
                    // can find it empty while addresses are still to come.
                    for (Object addr : pendingAddresses.keySet()) {
                        Runnable worker = new CheckThread((byte[]) addr);
                        executor.execute(worker);
                    }
                    // Queued probes still run to completion while no new work is accepted, so the
                    // pool's threads end once the scan is done.
                    executor.shutdown();
                }
            }
            else
                callbackContext.error("");
            // getDevices answers later through cb once the scan ends, or at once with an error
            // when Wi-Fi is off or not connected, or its address is on no interface.
            return true;
        }
        else if(action.equals("forceUseWifi")) {
            // Success is reported at once, while the binding itself happens later, when a Wi-Fi
            // network becomes available.
            forceUseWifi();
            callbackContext.success();
            return true;
        }
        else if(action.equals("removeForceUseWifi")) {
            removeForceUseWifi();
            callbackContext.success();
            return true;
        }
        return false;
    }

    /**
     * Probes one address by connecting to port 80, sending a minimal GET and recording the host
     * when the headers contain "200 OK". Every path removes its address from pendingAddresses, and
     * a probe that leaves the map empty sends the reply.
     */
    public class CheckThread implements Runnable {
        byte[] addr;

        public CheckThread(byte[] addr) {
            this.addr = addr;
        }

        public void run() {
            InetAddress host = null;
            try {
                host = InetAddress.getByAddress(addr);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // With no address formed, the entry is still removed so that the scan can finish.
                pendingAddresses.remove(addr);
                if(pendingAddresses.isEmpty())
                    callbackJs();
            }
            if (host != null) {
                try (Socket soc = new Socket()) {
                    soc.connect(new InetSocketAddress(host, 80), 1200);
                    // The same 1200 ms bound applies to each read, so a server that never answers
                    // fails the probe instead of holding a pool thread.
                    soc.setSoTimeout(1200);
                    // Read after the connection succeeded, when the device has had to resolve the
                    // host's MAC, so the ARP table should hold it; with no entry the host is
                    // recorded with an empty MAC.
                    String mac = getMacFromArpCache(host.getHostAddress());
                    PrintWriter pw = new PrintWriter(soc.getOutputStream(),false);
                    pw.print("GET / HTTP/1.1\r\n");
                    pw.print("Host: " + host.getHostAddress() + "\r\n");
                    pw.print("Accept: text/plain, text/html, text/*\r\n");
                    pw.print("\r\n");
                    pw.flush();
                    BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                    String response = new String();
                    String line;
                    // Reads the status line and headers, up to the blank line that ends them, since
                    // an HTTP/1.1 server keeps the connection open; lines are joined without
                    // separators, so "200 OK" is matched anywhere in them.
                    while ((line = br.readLine()) != null && !line.isEmpty())
                        response += line;
                    if(response != null && response.contains("200 OK")) {
                        if(mac == null)
                            mac = "";
                        if(ipMac != null)
                            ipMac.put(host,mac);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pendingAddresses.remove(addr);
                    if(pendingAddresses.isEmpty())
                        callbackJs();
                }
                finally {
                    // After the catch above has removed the entry and reported, nothing is left
                    // to remove and nothing is reported again.
                    if(pendingAddresses.remove(addr) != null && pendingAddresses.isEmpty())
                        callbackJs();
                }
            }
        }
    }

    //forza l'utilizzo di wifi skippando il 3G dato automatico dal SO Android
    public void forceUseWifi() {
        // Network requests need API 21; on older versions this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // bindProcessToNetwork exists from API 23, and API 21 and 22 use the older
                    // static call; either way, sockets opened by the whole process then go through
                    // this network.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        manager.bindProcessToNetwork(network);
                    else
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    // Unregistering after the first onAvailable means the binding happens once,
                    // and later Wi-Fi changes do not rebind.
                    manager.unregisterNetworkCallback(this);
                }
            };
            manager.requestNetwork(builder.build(), networkCallback);
        }
    }

    public void removeForceUseWifi() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Passing null clears the binding, so traffic follows the system's default network
            // again.
            manager.bindProcessToNetwork(null);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    public void callbackJs() {
        final JSONArray data = new JSONArray();
        // Runs once pendingAddresses is empty, when every probe has finished writing to ipMac.
        Iterator<InetAddress> keys = ipMac.keySet().iterator();
        while(keys.hasNext()) {
            InetAddress key = keys.next();
            String ip = key.getHostAddress();
            if(!ip.equalsIgnoreCase(myIp)) {
                JSONObject dataObject = new JSONObject();
                try {
                    dataObject.put("ip", ip);
                    dataObject.put("mac", ipMac.get(key));
                    // For an address built from bytes alone, getHostName does a reverse lookup and
                    // falls back to the dotted address when none is found.
                    dataObject.put("hostname", key.getHostName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put(dataObject);
            }
        }
        // The reply is sent from the UI thread; data is final so the Runnable can capture it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.success(data);
            }
        });
    }

    /**
     * Looks up an IP in the kernel's ARP table and returns its MAC, or null when the IP is null,
     * has no entry, or the file cannot be read.
     */
    public static String getMacFromArpCache(String ip) {
        if (ip == null)
            return null;
        String ret = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // The table's columns are IP address, HW type, Flags, HW address, Mask and Device,
                // split on runs of spaces, so index 3 is the MAC; the header line never equals an
                // IP.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    // Basic sanity check
                    if (ip.equals(splitted[0])) {
                        ret = splitted[3];
                        // Only six colon-separated pairs are returned; any other text in that
                        // column yields null.
                        if (ret.matches("..:..:..:..:..:..")) {
                            break;
                        }
                        else {
                            ret = null;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private boolean checkWifiOnAndConnected(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // INVALID_NETWORK_ID means the adapter is on but not associated with any network.
            return wifiInfo.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID;
        } else
            return false; // Wi-Fi adapter is OFF
    }

    public int getIpv4Netmask(int deviceIP) {
        try {
            byte[] ip = BigInteger.valueOf(deviceIP).toByteArray();
            InetAddress addr = InetAddress.getByAddress(ip);
            // Finds the interface that holds the Wi-Fi address; if none does, iface is null, and
            // the loop throws into the catch, which gives 0.
            NetworkInterface iface = NetworkInterface.getByInetAddress(addr);

            for (InterfaceAddress ifaceAddr : iface.getInterfaceAddresses()) {
                // Get the network prefix length of the address
                final short netmask = ifaceAddr.getNetworkPrefixLength();
                // Returns the first prefix length not above 32, whichever of the interface's
                // addresses it belongs to; IPv6 prefixes such as 64 are passed over.
                if (netmask <= 32) return netmask;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
