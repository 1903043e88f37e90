package com.android.settings;

import android.app.Dialog;
import android.content.ContentResolver;
import android.preference.PreferenceFragment;

import com.almero.app.SkySettingFramework.Preference;

/**
 * Stand-in for the platform settings app's preference fragment base: a plain
 * PreferenceFragment with the helpers its subclasses call.
 */
public class SettingsPreferenceFragment2 extends PreferenceFragment {

    @Override
    public Preference findPreference(CharSequence key) {
        return (Preference) super.findPreference(key);
    }

    protected ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }

    protected Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    /** Shows the dialog that onCreateDialog builds for this id. */
    protected void showDialog(int dialogId) {
        Dialog dialog = onCreateDialog(dialogId);
        if (dialog != null) {
            dialog.show();
        }
    }

    public Dialog onCreateDialog(int dialogId) {
        return null;
    }

    /** Leaves this fragment for the screen it was opened from. */
    public void finishFragment() {
        getFragmentManager().popBackStack();
    }
}
