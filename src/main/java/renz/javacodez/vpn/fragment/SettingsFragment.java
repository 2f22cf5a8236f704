/*
 * Shows four checkbox settings from R.xml.settings and copies each change into the VpnConfig
 * settings store. onCreate builds the screen, loads the shared VpnConfig and makes this fragment
 * the change listener of every checkbox. onPreferenceChange then sets that checkbox itself and
 * passes the same boolean to ConfigWriter.write, under a key constant fixed for each checkbox.
 */
package renz.javacodez.vpn.fragment;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.txplus.vpn.R;

import unnamed.ConfigWriter;
import unnamed.VpnConfig;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    public CheckBoxPreference customPayloadPref;
    public VpnConfig config;
    public CheckBoxPreference googleDnsPref;
    public CheckBoxPreference removeGraphPref;
    public CheckBoxPreference customAutoReplacePref;

    @Override
    public boolean onPreferenceChange(Preference preference, Object newV) {
        // Dispatches on the preference key, which must match the keys given to findPreference in
        // onCreate; a key outside the four cases changes nothing.
        switch (preference.getKey()) {
            case "enable_custom_payload_key":
                // Boolean.TRUE.equals turns null or any non-Boolean value into false, so only a
                // real true switches the option on.
                customPayloadPref.setChecked(Boolean.TRUE.equals(newV));
                ConfigWriter.write(-5792310837099902710L, config.settings, Boolean.TRUE.equals(newV));
                break;
            case "google_dns_fallback":
                googleDnsPref.setChecked(Boolean.TRUE.equals(newV));
                ConfigWriter.write(-5792310386128336630L, config.settings, Boolean.TRUE.equals(newV));
                break;
            case "remove_graph_chart_key":
                removeGraphPref.setChecked(Boolean.TRUE.equals(newV));
                ConfigWriter.write(-5792311876481988342L, config.settings, Boolean.TRUE.equals(newV));
                break;
            case "custom_auto_replace":
                customAutoReplacePref.setChecked(Boolean.TRUE.equals(newV));
                ConfigWriter.write(-5792312378993161974L, config.settings, Boolean.TRUE.equals(newV));
                break;
        }
        // Returning false tells the framework not to apply the new value itself; the setChecked
        // calls above are what update each checkbox.
        return false;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The screen must be built before findPreference can return the checkboxes; each key must
        // exist in R.xml.settings as a CheckBoxPreference, or the casts or listener calls below
        // fail.
        addPreferencesFromResource(R.xml.settings);
        config = VpnConfig.get(getActivity());
        customPayloadPref = (CheckBoxPreference) findPreference("enable_custom_payload_key");
        googleDnsPref = (CheckBoxPreference) findPreference("google_dns_fallback");
        removeGraphPref = (CheckBoxPreference) findPreference("remove_graph_chart_key");
        customAutoReplacePref = (CheckBoxPreference) findPreference("custom_auto_replace");
        googleDnsPref.setOnPreferenceChangeListener(this);
        customPayloadPref.setOnPreferenceChangeListener(this);
        removeGraphPref.setOnPreferenceChangeListener(this);
        customAutoReplacePref.setOnPreferenceChangeListener(this);
    }
}
