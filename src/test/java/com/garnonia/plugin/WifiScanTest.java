/*
 * Tests the WifiScan plug-in through Cordova's own plug-in loading. Each test gets a freshly
 * initialised PluginManager from joinPlugin and fakes a Wi-Fi connection on the Robolectric
 * WifiManager shadow. Some tests also open small HTTP listeners on loopback addresses. The test
 * then calls an action and inspects the PluginResult captured from the mocked CordovaWebView.
 * Answers travel through runOnUiThread, which the mock activity routes to the main looper, so exec
 * must idle that looper to see them.
 */
package com.garnonia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs the plug-in as a Cordova app does: Cordova's ConfigXmlParser reads its feature from
 * plugin.xml, and Cordova's PluginManager with a CordovaInterfaceImpl starts it. Mockito mocks
 * stand in for the app's AppCompatActivity (system services from the Robolectric application,
 * runOnUiThread on the main looper) and for Cordova's CordovaWebView, which receives each answer.
 * The JVM runs in the network namespace of src/test/bin/java, whose loopback /28 is the Wi-Fi LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
    private final AppCompatActivity activity = mock(AppCompatActivity.class);
    private final CordovaWebView webView = mock(CordovaWebView.class);
    /**
     * Every listener opened by startHost, kept so closeHosts can free port 80 on each address
     * before the next test binds it again.
     */
    private final List<ServerSocket> hosts = new ArrayList<>();
    private PluginManager pluginManager;
    private WifiManager wifiManager;

    @Before
    public void joinPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The mock forwards lookups so the plug-in and the test share the same shadowed
        // WifiManager and ConnectivityManager; otherwise the mock would return null.
        when(activity.getSystemService(anyString()))
                .thenAnswer(call -> app.getSystemService((String) call.getArgument(0)));
        // Posting instead of running inline means an answer reaches webView only when the main
        // looper is idled, as exec does.
        doAnswer(call -> new Handler(Looper.getMainLooper()).post(call.getArgument(0)))
                .when(activity).runOnUiThread(any());
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so tests must run with plugin.xml in the working directory.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                parser.getPluginEntries());
        // Called after the parsed plug-in entries are handed to the manager and before any test
        // calls exec.
        pluginManager.init();
    }

    @After
    public void closeHosts() throws Exception {
        // Closing a server makes its blocked accept throw, which ends that host's thread through
        // its catch.
        for (ServerSocket host : hosts)
            host.close();
    }

    private void connectWifi(int networkId) {
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // 0x7F000001 reversed is 0x0100007F, so the low byte holds 127, the first octet.
        dhcp.ipAddress = Integer.reverseBytes(0x7F000001); // 127.0.0.1, as Android stores it
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * A host on port 80 that answers as HTTP/1.1 servers do: 400 to a request without a Host
     * header, and the connection kept open for further requests until the client closes it.
     */
    private void startHost(String ip, String status) throws Exception {
        // Binding to one address lets several hosts share port 80 on different loopback addresses.
        ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName(ip));
        hosts.add(server);
        new Thread(() -> {
            while (true) {
                // Closing each client after it disconnects lets the outer loop accept the next
                // connection.
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(
                            new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = client.getOutputStream();
                    boolean named = false;
                    String line;
                    // readLine returns null once the client closes, which ends this connection.
                    while ((line = request.readLine()) != null) {
                        // The case-insensitive match also counts "host:" as naming the host.
                        if (line.regionMatches(true, 0, "Host:", 0, 5))
                            named = true;
                        else if (line.isEmpty()) { // the end of a request
                            out.write(("HTTP/1.1 " + (named ? status : "400 Bad Request")
                                    + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            // The next request on the same connection must name its host again.
                            named = false;
                        }
                    }
                } catch (Exception closed) {
                    // Any I/O failure, including accept on a closed server, stops this host's
                    // thread.
                    return;
                }
            }
        }).start();
    }

    /** Runs the action and returns its answer, idling the main looper until one comes (20 s at most). */
    private PluginResult exec(String action) throws InterruptedException {
        clearInvocations(webView); // only this call's answer counts
        pluginManager.exec("WifiScan", action, "callback", "[]");
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // atLeast(0) lets verify pass even before anything was sent, so it only captures every
            // call so far.
            verify(webView, atLeast(0)).sendPluginResult(result.capture(), eq("callback"));
            // If the deadline passes with nothing captured, getValue throws; otherwise it returns
            // the latest answer.
            if (!result.getAllValues().isEmpty() || System.currentTimeMillis() > deadline)
                return result.getValue();
            Thread.sleep(50);
        }
    }

    @Test
    public void getDevicesFindsTheHostsAnswering200OnTheSubnet() throws Exception {
        connectWifi(1);
        startHost("127.0.0.1", "200 OK");
        startHost("127.0.0.2", "200 OK");
        startHost("127.0.0.3", "404 Not Found");

        PluginResult result = exec("getDevices");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONArray devices = new JSONArray(result.getMessage());
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0);
        assertEquals("127.0.0.2", device.getString("ip"));
        assertEquals("02:00:00:00:00:02", device.getString("mac"));
        // The test requires only that some hostname is present, not a particular one.
        assertFalse(device.getString("hostname").isEmpty());
        // The first scan closed its connections, so the host serves the second one too.
        assertEquals(result.getMessage(), exec("getDevices").getMessage());
    }

    @Test
    public void getDevicesAnswersAnErrorWithoutWifiAndUnknownActionsAreInvalid() throws Exception {
        wifiManager.setWifiEnabled(false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("getDevices").getStatus());

        // A disabled Wi-Fi and an unjoined network must each give an error.
        connectWifi(-1); // on, but not connected to any network
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("getDevices").getStatus());

        connectWifi(1);
        DhcpInfo elsewhere = new DhcpInfo();
        // Connected, but the DHCP address belongs to no local interface, so the scan must fail.
        elsewhere.ipAddress = Integer.reverseBytes(0x0A000001); // 10.0.0.1, on no interface here
        shadowOf(wifiManager).setDhcpInfo(elsewhere);
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("getDevices").getStatus());

        // An action the plug-in does not know comes back as INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("scanEverything").getStatus());
    }

    @Test
    public void forceUseWifiBindsTheProcessToWifiAndRemoveForceUseWifiUnbindsIt() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Called directly instead of through exec, because this test checks connectivity state
        // rather than the answer.
        pluginManager.exec("WifiScan", "forceUseWifi", "callback", "[]");
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        Network wifi = ShadowNetwork.newInstance(7);
        // Invoking the registered callback stands for the system reporting that the requested
        // network is available.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(wifi);
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
        // After binding, the plug-in is expected to have unregistered its callback.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        pluginManager.exec("WifiScan", "removeForceUseWifi", "callback", "[]");
        // Unbinding must leave the process with no bound network.
        assertNull(connectivity.getBoundNetworkForProcess());
    }
}
