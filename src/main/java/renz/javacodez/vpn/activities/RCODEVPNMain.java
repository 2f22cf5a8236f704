/*
 * Main screen of the SSH tunnel VPN. It fills the host, port, username and password fields from
 * stored preferences and binds to SSHTunnelService. Its connect, disconnect and reconnect buttons
 * become service start intents whose actions come from StringDecrypter ids. Connect first saves
 * the four fields and then asks for VPN permission; the start action goes out only once that
 * permission is granted. While bound, the activity is the service's status listener and redraws
 * the status text and the shared log on each change.
 */
package renz.javacodez.vpn.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.txplus.vpn.R;

import renz.javacodez.vpn.service.SSHTunnelService;

import unnamed.SshRegistry;
import unnamed.StringDecrypter;
import unnamed.VpnConfig;

public class RCODEVPNMain extends Activity implements SSHTunnelService.StatusListener, ServiceConnection {

    public SSHTunnelService service;
    private VpnConfig config;
    private EditText host;
    private EditText port;
    private EditText username;
    private EditText password;
    private TextView status;
    private TextView log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        config = VpnConfig.get(this);
        host = findViewById(R.id.host);
        port = findViewById(R.id.port);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        status = findViewById(R.id.status);
        log = findViewById(R.id.log);
        host.setText(config.getHost());
        // The port is read as the raw stored string rather than through getPort, so a value that
        // isn't a number shows as typed instead of turning into 0.
        port.setText(config.settings.getString("port", ""));
        username.setText(config.getUsername());
        password.setText(config.getPassword());
        // BIND_AUTO_CREATE creates the service if needed, but onServiceConnected runs later, so
        // the service field stays null until then.
        bindService(new Intent(this, SSHTunnelService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(this);
        super.onDestroy();
    }

    public void connect(View view) {
        config.settings.edit()
                .putString("host", host.getText().toString())
                .putString("port", port.getText().toString())
                .putString("username", username.getText().toString())
                .putString("password", password.getText().toString())
                .apply();
        // prepare returns null when the app already holds VPN permission. The result handler is
        // then called directly with RESULT_OK, so both paths end in the same start action.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result, such as the user accepting the permission dialog, sends the start
        // action; a refusal leaves the service untouched.
        if (resultCode == RESULT_OK) {
            send(-5792228588476184310L);
        }
    }

    public void disconnect(View view) {
        send(-5792228665785595638L);
    }

    public void reconnect(View view) {
        send(-5792228704440301302L);
    }

    // the service's actions are the ids that SSHTunnelService.onStart compares with
    private void send(long action) {
        // The intent goes to the service instance this screen is bound to, and the decrypted
        // action string selects what that service does.
        startService(new Intent(this, SSHTunnelService.class).setAction(StringDecrypter.decrypt(action)));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((SSHTunnelService.LocalBinder) binder).getService();
        // The listener is set before the call below so that later changes reach this screen. The
        // immediate call shows whatever status the service already had when binding finished.
        service.statusListener = this;
        onStatusChanged(service.statusResId);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void onStatusChanged(int statusResId) {
        status.setText(statusResId);
        // The whole shared log is joined again on each status change, one entry per line, so the
        // view shows every line up to that update.
        log.setText(TextUtils.join("\n", SshRegistry.instance.logBuffer));
    }
}
