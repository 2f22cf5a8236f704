/*
 * Runs a VPN whose traffic travels over an SSH connection. connectTunnel opens the SSH link
 * through a SOCKS or HTTP proxy chosen from VpnConfig, authenticates with a password, opens a
 * dynamic port forwarder on local port 1080, then builds the VPN interface and hands its
 * descriptor to a TunnelSession, with an optional DnsProxyThread. onStart's start action sets up
 * the config, socket protection, a wake lock and helper threads, then starts a ConnectTask thread.
 * connectionLost either shuts everything down when no network is active or runs reconnectLoop. Log
 * lines and status changes are posted to a Handler, and handleMessage applies them to the
 * foreground notification and the StatusListener. The flags stopped, connecting, connected,
 * authenticated and reconnecting are shared by these threads and decide whether a reconnect starts
 * or goes on.
 */
package renz.javacodez.vpn.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.txplus.vpn.R;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ProxyData;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import renz.javacodez.vpn.activities.RCODEVPNMain;

import unnamed.CidrAddress;
import unnamed.ConfigWriter;
import unnamed.ConnectTask;
import unnamed.ConnectionListener;
import unnamed.DnsProxyThread;
import unnamed.KeepAliveThread;
import unnamed.LogEntry;
import unnamed.NetworkAddressGen;
import unnamed.ReconnectThread;
import unnamed.RandomUtils;
import unnamed.RouteTable;
import unnamed.SocksProxyData;
import unnamed.SshRegistry;
import unnamed.StringDecrypter;
import unnamed.TunnelEventListener;
import unnamed.TunnelSession;
import unnamed.VpnConfig;

public class SSHTunnelService extends VpnService implements ServerHostKeyVerifier, InteractiveCallback, ConnectionMonitor, Handler.Callback {

    public boolean stopped = false;
    /**
     * This is the SOCKS port used as the proxy for tunnel type 5; for that type onStart replaces
     * the default with RandomUtils.randomInt(2222, 9).
     */
    public int socksPort = 2222;
    public NotificationManager notificationManager;
    public android.app.Notification.Builder notificationBuilder;
    public PowerManager.WakeLock wakeLock;
    public DnsProxyThread dnsProxy;
    /**
     * Holds the last status string resource applied by handleMessage; it starts as disconnected.
     */
    public int statusResId = R.string.disconnected;

    public Handler handler;
    public StatusListener statusListener;
    public boolean connecting = false;

    public SharedPreferences prefs = null;
    public Connection sshConnection;
    public Thread connectThread;

    public DynamicPortForwarder portForwarder = null;
    public VpnConfig config;
    public TunnelSession tunnelSession;
    public ReconnectThread reconnectThread;
    public KeepAliveThread keepAliveThread;
    public boolean connected = false;
    /**
     * Holds log lines in arrival order; handleMessage appends to it and clears it when the status
     * turns to reconnecting.
     */
    public ArrayDeque<LogEntry> logEntries = new ArrayDeque<>();
    /**
     * Only stopTunnel counts this down, and only when it is non-null.
     */
    public CountDownLatch shutdownLatch;
    public boolean authenticated = false;
    /**
     * Interface descriptor returned by Builder.establish; closing it in teardownTunnelAsync takes
     * the VPN interface down.
     */
    public ParcelFileDescriptor tunnelFd;
    /**
     * connectionLost sets this to the no-network message only when no earlier error is stored.
     */
    public String lastError = null;
    /**
     * Marks a running reconnectLoop; it is set only through startReconnecting and cleared when
     * that loop ends or stopTunnel runs.
     */
    public boolean reconnecting = false;

    static {
        StringDecrypter.decrypt(-5792229421699839734L);
        StringDecrypter.decrypt(-5792229464649512694L);
        StringDecrypter.decrypt(-5792229503304218358L);
        StringDecrypter.decrypt(-5792229580613629686L);
        StringDecrypter.decrypt(-5792229619268335350L);
        StringDecrypter.decrypt(-5792229666512975606L);
        StringDecrypter.decrypt(-5792229705167681270L);
        StringDecrypter.decrypt(-5792229743822386934L);
    }

    /**
     * Payload of handler messages with what = 1, carrying the string resource id of the new
     * status.
     */
    public class StatusMessage {
        public int statusResId;
    }

    /**
     * Lets a client bound in the same process reach this service object directly.
     */
    public class LocalBinder extends Binder {
        public SSHTunnelService getService() {
            return SSHTunnelService.this;
        }
    }

    /**
     * The SSH library calls this when an established connection drops, because the service is
     * registered as a ConnectionMonitor in connectTunnel. Clearing authenticated first keeps
     * reconnectLoop's while condition true.
     */
    @Override
    public void connectionLost(final Throwable cause) {
        log(StringDecrypter.decrypt(-5792226522596914934L) + cause.getMessage());

        this.authenticated = false;

        final boolean networkAvailable;

        // getActiveNetworkInfo returns null when no network is connected, and that is the only
        // case treated as offline here.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(StringDecrypter.decrypt(-5792228395202655990L));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            networkAvailable = false;

            if (this.lastError == null) {
                this.lastError = this.getString(R.string.no_network);
            }
        } else {
            networkAvailable = true;
        }

        // With no network a retry cannot succeed, so the service tears down the tunnel, releases
        // the wake lock and stops itself; stopped = true also makes any later reconnectLoop call
        // return at once.
        if (!networkAvailable) {
            log(StringDecrypter.decrypt(-5792229030857815798L));

            this.teardownTunnelAsync();

            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }

            this.stopForeground(true);
            this.stopSelf();
            this.stopped = true;
            this.connecting = false;
            this.connected = false;

            return;
        }

        // A null message always leads to a reconnect; a message that contains the given marker
        // string skips reconnecting and leaves the service as it is.
        if (cause.getMessage() == null || !cause.getMessage().contains(StringDecrypter.decrypt(-5792226548366718710L))) this.reconnectLoop();
    }

    /**
     * Tears down the old tunnel and SSH link, then calls connectTunnel until one call succeeds,
     * the service is stopped or authenticated turns true. The guard checks stopped and connecting
     * before startReconnecting, so the reconnecting flag is taken only when a loop will really
     * run; a second caller arriving while a loop is active returns at once.
     */
    public void reconnectLoop() {
        if (!stopped && !connecting && startReconnecting()) {
            this.teardownTunnelAsync();

            if (this.sshConnection != null) {
                this.sshConnection.close();
            }

            try {
                if (portForwarder != null) {
                    this.portForwarder.close();
                }
            } catch (Exception ex) {
            }

            // Posting disconnected before the first attempt makes handleMessage drop the
            // foreground notification until reconnecting is shown.
            updateStatus(R.string.disconnected);

            while (!stopped && !authenticated) {
                this.connecting = true;
                log(StringDecrypter.decrypt(-5792226664330835702L));

                updateStatus(R.string.reconnecting);

                try {
                    // connectTunnel sets authenticated to true when it succeeds and throws
                    // otherwise, so reaching the next line means the tunnel is up.
                    connectTunnel();
                    connecting = false;
                    reconnecting = false;
                    break;
                } catch (Exception e) {
                    authenticated = false;
                    log(StringDecrypter.decrypt(-5792226728755345142L));

                    this.connecting = false;

                    try {
                        // Waits 100 ms between attempts; an interrupt during this sleep ends the
                        // loop instead of retrying.
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        reconnecting = false;
                        break;
                    }
                }
            }

            // Clearing the flag here lets the next connectionLost start a fresh loop.
            reconnecting = false;
        }
    }

    // Checks and sets the flag in one step, so that only one reconnect loop runs
    private synchronized boolean startReconnecting() {
        if (reconnecting) return false;
        reconnecting = true;
        return true;
    }

    /**
     * Builds the SSH link and then the VPN interface in one pass. Every failure before the VPN
     * part ends as a plain Exception with no message, which reconnectLoop catches in order to
     * retry. Setting stopped to false at the start clears a stop requested before this call.
     */
    public final void connectTunnel() throws Exception {
        String host;
        final ProxyData proxyData;
        boolean success = true;

        updateStatus(R.string.connecting);

        this.stopped = false;

        try {
            log(StringDecrypter.decrypt(-5792225779567572726L));

            int connType = config.getConnectionType();

            host = config.getHost();
            int port = config.getPort();

            // Connection types 3 to 5 use the alternate port
            if (connType == 3 || connType == 4 || connType == 5) {
                port = config.getAltPort();
            }

            // Because && binds tighter than ||, type 2 needs useProxy() to take this branch while
            // type 5 always takes it; when useProxy() is also true, the next block overwrites the
            // type 5 host with a different suffix.
            if (config.useProxy() && connType == 2 || connType == 5) {
                host = config.getProxyHost() + StringDecrypter.decrypt(-5792225882646787830L);
            }

            if (config.useProxy() && connType == 5) {
                host = config.getProxyHost() + StringDecrypter.decrypt(-5792225899826657014L);
            }

            if (config.getTunnelType() == 1 && config.getConnectionType() == 2) {
                // Integer.parseInt throws on a non-numeric proxy port, and the outer catch turns
                // that into a failed attempt.
                this.sshConnection = new Connection(host, port);
                proxyData = new SocksProxyData(this, config.getProxyHost(), Integer.parseInt(config.getProxyPort()), false);
                this.sshConnection.setProxyData(proxyData);
                this.sshConnection.setCompression(true);
            }

            else if (config.getTunnelType() == 5) {
                // This branch ignores the host and port worked out above and always targets port
                // 22 of config.getHost(), reaching it through a SOCKS proxy at the StringDecrypter
                // address on socksPort.
                this.sshConnection = new Connection(config.getHost(), 22);

                proxyData = new SocksProxyData(this, StringDecrypter.decrypt(-5792225964251166454L), this.socksPort, true);

                sshConnection.setProxyData(proxyData);
                sshConnection.setCompression(true);
            }

            else {
                // Default: HTTP proxy
                this.sshConnection = new Connection(host, port);

                // The host and port computed above are the SSH target; the proxy itself is the
                // StringDecrypter address at VpnConfig.defaultProxyPort.
                proxyData = new HTTPProxyData(StringDecrypter.decrypt(-5792226007200839414L), VpnConfig.defaultProxyPort);
                this.sshConnection.setProxyData(proxyData);
                this.sshConnection.setCompression(true);
            }

            this.sshConnection.addConnectionMonitor(this);
            // This service verifies the host key; the two 30000 values are the connect timeout and
            // the key-exchange timeout, in milliseconds.
            this.sshConnection.connect(this, 30000, 30000);
            this.connected = true;

            int i = 0;

            // a single authentication attempt while connected
            try {
                // Trace: i starts at 0, so the first pass authenticates and sleeps 1 s with i now
                // 1, and the second pass breaks on 1 >= 1; if another thread sets connected to
                // false, the attempt is skipped.
                while (this.connected && !this.sshConnection.isAuthenticationComplete()) {
                    if (i++ >= 1) break;

                    this.authenticate();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                success = false;
            }

            if (!success || !this.sshConnection.isAuthenticationComplete()) {
                success = false;
            } else {
                try {
                    // Port 1080 is the same number later built into a TunnelSession argument, so
                    // the tunnel's traffic reaches this forwarder.
                    this.portForwarder = this.sshConnection.createDynamicPortForwarder(1080);
                    log(StringDecrypter.decrypt(-5792228090259977974L));
                } catch (Exception e) {
                    success = false;
                    log(StringDecrypter.decrypt(-5792228171864356598L) + e.getMessage());
                    Log.e(StringDecrypter.decrypt(-5792228197634160374L), StringDecrypter.decrypt(-5792228240583833334L), e);
                }
            }
        } catch (Exception e) {
            success = false;
            log(StringDecrypter.decrypt(-5792226050150512374L) + e.getMessage());
        }

        if (!success) {
            throw new Exception();
        }

        // Establish VPN connection
        log(StringDecrypter.decrypt(-5792226977863448310L));

        updateStatus(R.string.connected);

        // Setting authenticated here is what ends reconnectLoop's while loop; the config is then
        // reloaded through VpnConfig.get before it is read for routes and DNS.
        this.authenticated = true;
        this.config = VpnConfig.get(this);

        final String primaryDns = StringDecrypter.decrypt(-5792227020813121270L);
        final String secondaryDns = StringDecrypter.decrypt(-5792227055172859638L);
        // The DNS proxy port comes from RandomUtils.randomInt(8091, 10); the same value goes to
        // both DnsProxyThread and TunnelSession.
        final int dnsProxyPort = RandomUtils.randomInt(8091, 10);

        // One generator supplies the interface address, its prefix length and the subnet string
        // given to TunnelSession, so all three agree.
        NetworkAddressGen netAddressGen = new NetworkAddressGen(7);
        String network = netAddressGen.address;
        int prefixLength = netAddressGen.getPrefixLength();
        String cidrRange = netAddressGen.getSubnet();

        Locale locale = new Locale(StringDecrypter.decrypt(-5792227089532598006L));

        // Replaces the process-wide default locale, which also affects the String.format calls at
        // the end of this method.
        Locale.setDefault(locale);

        // The same MTU is set on the interface and passed to TunnelSession.
        int mtu = 1500;
        Builder vpnBuilder = new Builder();

        // Configure standard VPN service
        vpnBuilder.setSession(this.getString(R.string.app));
        vpnBuilder.addAddress(network, prefixLength);
        vpnBuilder.setMtu(mtu);
        vpnBuilder.setConfigureIntent(buildContentIntent());

        RouteTable routes = new RouteTable();
        String address = StringDecrypter.decrypt(-5792227102417499894L);

        // A prefix length of 0 matches every address, which makes this the catch-all route into
        // the tunnel.
        CidrAddress cidr = new CidrAddress(address, 0);
        RouteTable.Route route = new RouteTable.Route(cidr, true);
        routes.routes.add(route);

        // Keep the SSH server address out of the tunnel
        try {
            // The lookup happens before establish, and if it fails the exception is swallowed and
            // no exclusion for the server is added; a /32 covers exactly that one address.
            String remoteAddress = InetAddress.getByName(this.config.getHost()).getHostAddress();
            if (remoteAddress != null) {
                cidr = new CidrAddress(remoteAddress, 32);
                route = new RouteTable.Route(cidr, false);
                routes.routes.add(route);
            }
        } catch (Exception ex) {
        }

        // For tunnel type 5 the DNS server is kept out as a single /32 host. When the server
        // equals the given marker string, both DNS addresses are excluded too, and false is
        // written under the same key SettingsFragment uses for the google_dns_fallback checkbox.
        if (this.config.getTunnelType() == 5) {
            cidr = new CidrAddress(this.config.getDnsServer(), 32);
            route = new RouteTable.Route(cidr, false);
            routes.routes.add(route);

            if (this.config.getDnsServer().equals(StringDecrypter.decrypt(-5792227136777238262L))) {
                cidr = new CidrAddress(primaryDns, 32);
                route = new RouteTable.Route(cidr, false);
                routes.routes.add(route);

                cidr = new CidrAddress(secondaryDns, 32);
                route = new RouteTable.Route(cidr, false);
                routes.routes.add(route);

                ConfigWriter.write(-5792310386128336630L, this.config.settings, false);
            }
        }

        // With DNS off, or with the server equal to the given string, no DNS servers are set on
        // the interface; otherwise both addresses are added and routed into the tunnel as /32
        // hosts.
        if (!this.config.isDnsEnabled() || this.config.getDnsServer().equals(StringDecrypter.decrypt(-5792227171136976630L))) {
            this.log(StringDecrypter.decrypt(-5792227291396060918L));
        } else {
            this.log(StringDecrypter.decrypt(-5792227205496714998L));

            vpnBuilder.addDnsServer(primaryDns);
            vpnBuilder.addDnsServer(secondaryDns);

            // Add DNS routes
            cidr = new CidrAddress(primaryDns, 32);
            route = new RouteTable.Route(cidr, true);
            routes.routes.add(route);

            cidr = new CidrAddress(secondaryDns, 32);
            route = new RouteTable.Route(cidr, true);
            routes.routes.add(route);
        }

        // An exception on any route stops the loop, so later routes are not added; it is only
        // logged, and establish still runs.
        try {
            address = StringDecrypter.decrypt(-5792227381590374134L);

            // A /3 prefix fixes only the top 3 bits, so it spans one eighth of the address space;
            // any route it covers is left off the interface.
            cidr = new CidrAddress(address, 3);
            RouteTable.Route routeToRemove = new RouteTable.Route(cidr, true);
            boolean routeAdded;

            // Add routes to VPN in builder
            for (RouteTable.Route r : routes.getAllRoutes()) {
                routeAdded = true;

                // Check whether route should be excluded
                if (routeToRemove.covers(r)) {
                    routeAdded = false;
                }

                if (routeAdded) {
                    vpnBuilder.addRoute(r.getAddressString(), r.prefixLength);
                }
            }
        } catch (Exception ex) {
            this.log(StringDecrypter.decrypt(-5792227424540047094L) + ex.getMessage());
        }

        // establish returns null when the app has not been prepared with VpnService.prepare or the
        // VPN permission was revoked.
        this.tunnelFd = vpnBuilder.establish();

        // The DNS proxy is always built, so it is non-null for the later interrupt calls, but it
        // is started only when DNS is enabled; its listener is set before start.
        this.dnsProxy = new DnsProxyThread(this, new String[]{primaryDns, secondaryDns}, 53, network, dnsProxyPort);
        this.dnsProxy.listener = new ConnectionListener(this);

        if (this.config.isDnsEnabled()) {
            this.dnsProxy.start();
        }

        // The 1080 argument matches the port forwarder opened above. The DNS argument joins the
        // interface address and dnsProxyPort, and it is null when DNS is disabled, which matches
        // when the DNS proxy is started.
        this.tunnelSession = new TunnelSession(
            this,
            this.tunnelFd,
            mtu,
            cidrRange,
            StringDecrypter.decrypt(-5792228021540501238L),
            new StringBuilder(StringDecrypter.decrypt(-5792227927051220726L)).append(Integer.toString(1080)).toString(),
            new StringBuilder(StringDecrypter.decrypt(-5792227974295860982L)).append(Integer.toString(7300)).toString(),
            this.config.isDnsEnabled() ? new StringBuilder(network).append(StringDecrypter.decrypt(-5792228081670043382L)).append(dnsProxyPort).toString() : null,
            true
        );
        // The listener is set before start, so events from the session's first moments already
        // have a listener.
        this.tunnelSession.listener = new TunnelEventListener(this);
        this.tunnelSession.start();

        List<String> tList = new ArrayList<>();

        // Only routes marked true appear in the log line.
        for (RouteTable.Route r : routes.getRoutes(true)) {
            tList.add(String.format(StringDecrypter.decrypt(-5792227544799131382L), r.getAddressString(), Integer.toString(r.prefixLength)));
        }

        this.log(String.format(StringDecrypter.decrypt(-5792227570568935158L), TextUtils.join(StringDecrypter.decrypt(-5792227652173313782L), tList.toArray(new String[tList.size()]))));
        this.log(StringDecrypter.decrypt(-5792227665058215670L));
    }

    /**
     * Runs on the main thread, because the Handler is created in onCreate with this service as its
     * callback; what = 0 carries a LogEntry and what = 1 carries a StatusMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        SharedPreferences.Editor editor = this.prefs.edit();

        switch (msg.what) {
            case 0:
                // Log entry received
                LogEntry entry = (LogEntry) msg.obj;
                // Throws NullPointerException when no StatusListener has been set, so a listener
                // must be attached before the first log message is handled.
                Objects.requireNonNull(this.statusListener);
                this.logEntries.addLast(entry);

                SshRegistry.instance.appendLog(entry.text);
                break;
            case 1:
                // Status message received
                StatusMessage statusMessage = (StatusMessage) msg.obj;

                // Disconnected and authentication_failed drop the foreground state and its
                // notification; every other status posts an ongoing notification.
                if (statusMessage.statusResId == R.string.disconnected ||
                    statusMessage.statusResId == R.string.authentication_failed) {
                    this.stopForeground(true);
                } else {
                    this.notificationManager = (NotificationManager) getSystemService(StringDecrypter.decrypt(-5792229228426311414L));
                    this.notificationBuilder = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel mChannel = new NotificationChannel(StringDecrypter.decrypt(-5792229301440755446L), StringDecrypter.decrypt(-5792229318620624630L), importance);
                        mChannel.setShowBadge(true);
                        this.notificationManager.createNotificationChannel(mChannel);
                        this.notificationBuilder = new android.app.Notification.Builder(this, StringDecrypter.decrypt(-5792229284260886262L));
                    } else {
                        this.notificationBuilder = new android.app.Notification.Builder(this);
                    }

                    this.notificationBuilder.setContentTitle(this.getString(R.string.app));
                    this.notificationBuilder.setContentText(this.getString(statusMessage.statusResId));
                    this.notificationBuilder.setSmallIcon(R.drawable.ic_app_icon);
                    this.notificationBuilder.setOnlyAlertOnce(true);
                    this.notificationBuilder.setOngoing(true);
                    this.notificationBuilder.setWhen((new Date()).getTime());
                    this.notificationBuilder.setContentIntent(buildContentIntent());

                    android.app.Notification notification = this.notificationBuilder.getNotification();

                    // notify and startForeground share id 1, so each status update replaces the
                    // same notification instead of adding one.
                    this.notificationManager.notify(1, notification);

                    SSHTunnelService.this.startForeground(1, notification);
                }

                this.statusResId = statusMessage.statusResId;
                // Entering reconnecting wipes both the local log and the shared SshRegistry
                // buffer, so the log shows only the new attempt.
                if (this.statusResId == R.string.reconnecting) {
                    this.logEntries.clear();
                    SshRegistry.instance.logBuffer.clear();
                }

                // This call has no null check, so statusListener must be set before any status
                // message is handled.
                this.statusListener.onStatusChanged(statusMessage.statusResId);
                break;
        }

        editor.commit();

        // Returning true tells the Handler the message was handled.
        return true;
    }

    /**
     * A null intent, as the system passes on a sticky restart, is ignored; an intent without an
     * action makes the equals calls throw. Each of the three action strings either starts, stops
     * or reconnects.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent == null) return;

        String action = intent.getAction();

        if (action.equals(StringDecrypter.decrypt(-5792228588476184310L))) {
            this.config = new VpnConfig(this);

            // Sockets opened through SshRegistry are passed to VpnService.protect, which sends
            // their traffic outside the VPN so the SSH connection does not loop back into its own
            // tunnel.
            SshRegistry.protector = new SshRegistry.SocketProtector() {
                @Override
                public boolean protect(Socket socket) {
                    return SSHTunnelService.this.protect(socket);
                }
            };

            // A partial wake lock keeps the CPU running with the screen off; it is acquired with
            // no timeout and released in stopTunnel, or in connectionLost when no network is
            // found.
            this.wakeLock = ((PowerManager) getSystemService(StringDecrypter.decrypt(-5792228747389974262L))).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, StringDecrypter.decrypt(-5792228773159778038L));
            log(StringDecrypter.decrypt(-5792228828994352886L));

            this.wakeLock.acquire();
            log(StringDecrypter.decrypt(-5792228902008796918L));

            // Tunnel type 5 gets a fresh SOCKS port and a keep-alive thread; the reconnect thread
            // starts only when the lowercased server name contains the given string.
            if (this.config.getTunnelType() == 5) {
                this.socksPort = RandomUtils.randomInt(2222, 9);

                if (this.config.getServerName().toLowerCase().contains(StringDecrypter.decrypt(-5792228975023240950L))) {
                    this.reconnectThread = new ReconnectThread(this);
                    this.reconnectThread.start();
                }

                this.keepAliveThread = new KeepAliveThread(this);
                this.keepAliveThread.start();
            }

            // Connecting runs on its own thread, which stopTunnel interrupts.
            this.connectThread = new Thread(new ConnectTask(this));
            this.connectThread.start();
        } else if (action.equals(StringDecrypter.decrypt(-5792228665785595638L))) {
            this.stopTunnel();
        } else if (action.equals(StringDecrypter.decrypt(-5792228704440301302L))) {
            // Reconnect on a separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reconnectLoop();
                }
            }).start();
        }
    }

    /**
     * Tries password authentication only, and only when the server lists that method for the user.
     * Failures are logged rather than thrown, so connectTunnel learns the outcome only from
     * isAuthenticationComplete.
     */
    public final void authenticate() {
        boolean authenticated;

        try {
            String userName = config.getUsername();
            String password = config.getPassword();

            authenticated = false;

            // Try password authentication
            if (!authenticated && this.sshConnection.isAuthMethodAvailable(userName, StringDecrypter.decrypt(-5792226075920316150L))) {
                this.log(StringDecrypter.decrypt(-5792226114575021814L));
                this.updateStatus(R.string.authenticating);

                authenticated = this.sshConnection.authenticateWithPassword(userName, password);

                if (authenticated) {
                    this.log(StringDecrypter.decrypt(-5792226217654236918L));
                    // Username and password are logged only after passing through VpnConfig.mask.
                    this.log(StringDecrypter.decrypt(-5792226333618353910L) + VpnConfig.mask(userName));
                    this.log(StringDecrypter.decrypt(-5792226380862994166L) + VpnConfig.mask(password));
                } else {
                    // authentication_failed also makes handleMessage drop the foreground
                    // notification.
                    this.updateStatus(R.string.authentication_failed);
                    this.log(StringDecrypter.decrypt(-5792226428107634422L));
                }
            }
        } catch (Exception ex) {
            this.log(ex.getMessage());
        }
    }

    /**
     * Each bind gets a new LocalBinder, and all of them point at this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new SSHTunnelService.LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Locale locale = new Locale(StringDecrypter.decrypt(-5792228451037230838L));
        Locale.setDefault(locale);

        // The handler is created here, so log calls made before onCreate are dropped; updateStatus
        // has no such check and needs onCreate to have run.
        this.handler = new Handler(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Builds the intent that reopens RCODEVPNMain, used both as the VPN configure intent and as
     * the notification's tap action. Android 12 and later require a mutability flag, hence
     * FLAG_MUTABLE there; with request code 0 both callers share one PendingIntent.
     */
    public final PendingIntent buildContentIntent() {
        Intent intent = new Intent(this, RCODEVPNMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

        return PendingIntent.getActivity(this, 0, intent, flag);
    }

    /**
     * handleMessage applies status changes later on the main thread, so the notification updates
     * after this call returns.
     */
    public final void updateStatus(int statusResId) {
        StatusMessage statusMessage = new StatusMessage();
        statusMessage.statusResId = statusResId;
        this.handler.sendMessage(this.handler.obtainMessage(1, statusMessage));
    }

    /**
     * Log lines are dropped without notice until onCreate has created the handler.
     */
    public void log(String log) {
        if (this.handler == null) return;

        LogEntry entry = new LogEntry();
        entry.text = log;

        this.handler.sendMessage(this.handler.obtainMessage(0, entry));
    }

    /**
     * All flags are cleared and stopped is set before anything is closed, so a connectionLost
     * caused by closing the SSH link finds stopped true and reconnectLoop returns at once.
     */
    public void stopTunnel() {
        this.authenticated = false;
        this.reconnecting = false;
        this.connecting = false;
        this.connected = false;
        this.stopped = true;

        // Teardown tunnel first
        this.teardownTunnelAsync();

        // Closing and interrupting run on a background thread, so this method returns without
        // waiting for the SSH link to close.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopped = true;

                if (sshConnection != null) {
                    sshConnection.close();
                }

                try {
                    if (portForwarder != null) {
                        portForwarder.close();
                    }
                } catch (Exception ex) {
                }

                updateStatus(R.string.disconnected);

                if (reconnectThread != null) {
                    reconnectThread.interrupt();
                }

                if (dnsProxy != null) {
                    dnsProxy.interrupt();
                }

                if (keepAliveThread != null) {
                    keepAliveThread.interrupt();
                }

                if (shutdownLatch != null) {
                    shutdownLatch.countDown();
                }

                // The connect thread is interrupted last, which ends a connect attempt that may
                // still be blocked.
                if (connectThread != null) {
                    connectThread.interrupt();
                }
            }
        }).start();

        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            this.log(StringDecrypter.decrypt(-5792228463922132726L));
        }

        this.log(StringDecrypter.decrypt(-5792228536936576758L));

        // disconnected is posted here and again from the background thread; both make
        // handleMessage drop the foreground notification.
        this.updateStatus(R.string.disconnected);

        this.stopSelf();
    }

    /**
     * Runs on its own thread and leaves the fields set, so a caller cannot assume the tunnel is
     * down when this returns.
     */
    public final void teardownTunnelAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (tunnelSession != null) {
                    tunnelSession.interrupt();
                }

                if (tunnelFd != null) {
                    try {
                        // Closing the descriptor from establish takes the VPN interface down.
                        tunnelFd.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (dnsProxy != null) {
                    dnsProxy.interrupt();
                }
            }
        }).start();
    }

    /**
     * Keyboard-interactive callback: each prompt whose lowercased text contains the given marker
     * string gets the configured password, every other prompt gets a null entry, and prompt must
     * hold at least numPrompts entries.
     */
    @Override
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
        String[] response = new String[numPrompts];

        for (int i = 0; i < numPrompts; i++) {
            if (prompt[i].toLowerCase().contains(StringDecrypter.decrypt(-5792228992203110134L))) {
                response[i] = this.config.getPassword();
            }
        }

        return response;
    }

    /**
     * result starts false, so any exception, including a failure to read or write known_hosts,
     * rejects the key and with it the connection.
     */
    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        boolean result = false;

        try {
            String fp = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);

            this.log(StringDecrypter.decrypt(-5792229108167227126L) + fp);

            // Trust the first key a host shows, and after that only the same key
            File knownHostsFile = new File(this.getFilesDir(), "known_hosts");
            int check = new KnownHosts(knownHostsFile).verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);
            if (check == KnownHosts.HOSTKEY_IS_NEW) {
                KnownHosts.addHostkeyToFile(knownHostsFile, new String[]{hostname}, serverHostKeyAlgorithm, serverHostKey);
            }

            // Trace: a new key is saved and accepted, a known matching key is accepted, and only
            // HOSTKEY_HAS_CHANGED returns false.
            result = check != KnownHosts.HOSTKEY_HAS_CHANGED;
        } catch (Exception ex) {
            this.log(StringDecrypter.decrypt(-5792229202656507638L) + ex.getMessage());
        }

        return result;
    }

    /**
     * Receives each new status resource id from handleMessage on the main thread.
     */
    public interface StatusListener {
        void onStatusChanged(int statusResId);
    }
}
