/*
 * Robolectric tests of the main screen with a real SSHTunnelService bound. startMain hands the
 * service's binder to the shadow application, builds the activity through its whole start-up and
 * runs the main looper so that onServiceConnected has fired. The tests check that settings toggles
 * store booleans under keys from StringDecrypter ids, and that the buttons save the fields and
 * start the service with the expected actions. They also check that a stop action updates the
 * status and log views, and that a server host key is accepted only while it stays the same.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import app.txplus.vpn.R;

import com.trilead.ssh2.KnownHosts;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renz.javacodez.vpn.service.SSHTunnelService;

import unnamed.SshRegistry;
import unnamed.StringDecrypter;
import unnamed.VpnConfig;

@RunWith(RobolectricTestRunner.class)
public class RCODEVPNMainTest {

    // The main screen as Android starts it, with SSHTunnelService bound to it.
    static RCODEVPNMain startMain() {
        Application app = RuntimeEnvironment.getApplication();
        SSHTunnelService service = Robolectric.setupService(SSHTunnelService.class);
        // With the service's own binder registered, the activity's bindService yields this
        // instance, so main.service is the object set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SSHTunnelService.class), service.onBind(null));
        RCODEVPNMain main = Robolectric.buildActivity(RCODEVPNMain.class).setup().get();
        // Idling delivers the queued onServiceConnected before the tests touch main.service.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // Robolectric records the bind among them
        return main;
    }

    @Test
    public void settingsTogglesShowOnTheirCheckboxAndAreWritten() {
        RCODEVPNMain main = startMain();
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.settings);
        SharedPreferences stored = VpnConfig.get(main).settings;
        // Each preference key matches, by index, the StringDecrypter id whose decrypted string the
        // toggle's handler writes under.
        String[] keys = {"enable_custom_payload_key", "google_dns_fallback", "remove_graph_chart_key", "custom_auto_replace"};
        long[] ids = {-5792310837099902710L, -5792310386128336630L, -5792311876481988342L, -5792312378993161974L};
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference toggle = (CheckBoxPreference) settings.findPreference(keys[i]);
            // The listener is called directly, as a click would call it. This skips the
            // preference's own update, so isChecked being true shows the listener sets the
            // checkbox itself.
            toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, true);
            assertTrue(keys[i], toggle.isChecked());
            assertTrue(keys[i], stored.getBoolean(StringDecrypter.decrypt(ids[i]), false));
        }
        // isDnsEnabled reads the second id's key, so it follows the google_dns_fallback toggle
        // both on and off.
        assertTrue(VpnConfig.get(main).isDnsEnabled());

        CheckBoxPreference dns = (CheckBoxPreference) settings.findPreference("google_dns_fallback");
        dns.getOnPreferenceChangeListener().onPreferenceChange(dns, false);
        assertFalse(dns.isChecked());
        assertFalse(VpnConfig.get(main).isDnsEnabled());
    }

    @Test
    public void buttonsSaveTheFieldsAndSendTheServiceActions() {
        RCODEVPNMain main = startMain();
        ((EditText) main.findViewById(R.id.host)).setText("ssh.example.org");
        ((EditText) main.findViewById(R.id.port)).setText("443");
        ((EditText) main.findViewById(R.id.username)).setText("user");
        ((EditText) main.findViewById(R.id.password)).setText("secret");
        Application app = RuntimeEnvironment.getApplication();

        // Connect saves the fields first; prepare returns a permission intent here, so the start
        // action waits for the result passed back below.
        main.findViewById(R.id.connect).performClick();
        // the user grants the VPN permission that VpnService.prepare asks for
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        VpnConfig config = VpnConfig.get(main);
        assertEquals("ssh.example.org", config.getHost());
        // The port is stored as the string "443" and parsed back by getPort.
        assertEquals(443, config.getPort());
        assertEquals("user", config.getUsername());
        assertEquals("secret", config.getPassword());
        // getNextStartedService removes and returns the oldest recorded intent, so each click's
        // intent is checked right after that click.
        assertAction(-5792228588476184310L, shadowOf(app).getNextStartedService());

        main.findViewById(R.id.disconnect).performClick();
        assertAction(-5792228665785595638L, shadowOf(app).getNextStartedService());

        main.findViewById(R.id.reconnect).performClick();
        assertAction(-5792228704440301302L, shadowOf(app).getNextStartedService());
    }

    private static void assertAction(long id, Intent sent) {
        // The target class and the decrypted action are compared, so the check does not depend on
        // what the action string says.
        assertEquals(SSHTunnelService.class.getName(), sent.getComponent().getClassName());
        assertEquals(StringDecrypter.decrypt(id), sent.getAction());
    }

    @Test
    public void stopActionShowsDisconnectedAndTheLogOnTheScreen() {
        RCODEVPNMain main = startMain();
        main.findViewById(R.id.disconnect).performClick();

        // Robolectric only records startService, so the recorded intent is passed to
        // onStartCommand here.
        main.service.onStartCommand(shadowOf(main.getApplication()).getNextStartedService(), 0, 1);
        // Idling runs whatever the service queued on the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.service.stopped);
        assertEquals("Disconnected", ((TextView) main.findViewById(R.id.status)).getText().toString());
        // The expected log line also comes from an id, so the test does not depend on its wording.
        String stopLine = StringDecrypter.decrypt(-5792228536936576758L);
        assertTrue(SshRegistry.instance.logBuffer.contains(stopLine));
        assertTrue(((TextView) main.findViewById(R.id.log)).getText().toString().contains(stopLine));
    }

    @Test
    public void serverHostKeyIsLoggedAndTrustedOnlyWhileItStaysTheSame() throws Exception {
        RCODEVPNMain main = startMain();
        byte[] key = ed25519Key(1);

        // The first key seen for a host is accepted, the same key again is accepted, and a
        // different key for the same host and port is refused.
        assertTrue(main.service.verifyServerHostKey("ssh.example.org", 22, "ssh-ed25519", key));
        assertTrue(main.service.verifyServerHostKey("ssh.example.org", 22, "ssh-ed25519", key));
        assertFalse(main.service.verifyServerHostKey("ssh.example.org", 22, "ssh-ed25519", ed25519Key(2)));
        shadowOf(Looper.getMainLooper()).idle();

        String fingerprint = KnownHosts.createHexFingerprint("ssh-ed25519", key);
        // The log must hold the decrypted prefix followed by the hex fingerprint of the first key.
        assertTrue(SshRegistry.instance.logBuffer.contains(StringDecrypter.decrypt(-5792229108167227126L) + fingerprint));
    }

    private static byte[] ed25519Key(int fill) {
        // This builds a 51-byte ssh-ed25519 key blob: length 11, the 11-byte type name, length 32,
        // then 32 key bytes from offset 4 + 11 + 4 = 19. The key bytes are all set to one value,
        // so keys 1 and 2 differ.
        byte[] key = ByteBuffer.allocate(51).putInt(11).put("ssh-ed25519".getBytes()).putInt(32).array();
        Arrays.fill(key, 19, 51, (byte) fill);
        return key;
    }
}
