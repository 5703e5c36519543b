/*
 * Shows the desktop loop switch and the effect list, starting from stored values or NavilSettings
 * defaults. An effect can come from the list's change callback or from EffectListActivity, which
 * is opened in place of the list dialog. Either path updates the summary and the pending new
 * value. Both set the change flag that onPause checks before comparing values.
 */
package com.obtatec.navil;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.NavilEvents;

import java.util.Arrays;

/**
 * Edits are tracked as old/new value pairs. They are reported over G.sEventBus in onPause, and
 * only for values that differ from the ones last reported (at first, the ones read at creation).
 */
public class NavilPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private final String TAG = "NavilPreferenceFragment";

    public static final String PREFERENCE_NAME = "navilSettingPreference";
    public static final String PF_DESKTOP_LOOP = "desktop_loop";
    public static final String PF_DESKTOP_EFFECT = "desktop_effect";

    private Context mContext;
    private ListPreference mDeskTopEffectsList;
    private SwitchPreference mDesktopLoopSwitch;
    private boolean mOldDesktopLoopValue;
    private boolean mNewDesktopLoopValue;
    private String mOldDesktopEffectValue;
    private String mNewDesktopEffectValue;
    /**
     * Set by any change callback or picker result; onPause reads and clears it.
     */
    private boolean mIshasChange;

    /**
     * Intent extra keys shared with EffectListActivity. The current index goes out under
     * CUR_EFFECT_VALUE, and the chosen index comes back under NEW_EFFECT_VALUE.
     */
    private final String CUR_EFFECT_VALUE = "curEffectValue";
    private final String NEW_EFFECT_VALUE = "newEffectValue";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.navil_preference);
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);

        mContext = getActivity();
        initPreferenceItem();
    }

    private void initPreferenceItem() {
        mDeskTopEffectsList = (ListPreference) findPreference(PF_DESKTOP_EFFECT);
        mDesktopLoopSwitch = (SwitchPreference) findPreference(PF_DESKTOP_LOOP);

        // Reads the file named PREFERENCE_NAME; a key that is missing falls back to its
        // NavilSettings default.
        SharedPreferences sp = mContext.getSharedPreferences(
                NavilPreferenceFragment.PREFERENCE_NAME, Context.MODE_PRIVATE);
        mOldDesktopLoopValue = sp.getBoolean(PF_DESKTOP_LOOP,
                NavilSettings.getBoolean("cfg_default_desktop_loop"));
        mNewDesktopLoopValue = mOldDesktopLoopValue;

        mOldDesktopEffectValue = sp.getString(PF_DESKTOP_EFFECT,
                NavilSettings.getString("cfg_default_desktop_effect"));
        mNewDesktopEffectValue = mOldDesktopEffectValue;

        mDesktopLoopSwitch.setChecked(mOldDesktopLoopValue);

        CharSequence[] effects = mDeskTopEffectsList.getEntries();
        Logit.d(TAG, "effects = " + Arrays.toString(effects));
        // The effect value is a numeric string that is also an index into the entries, so "2"
        // selects entries[2]. A non-numeric value throws NumberFormatException, and an index
        // beyond the entries throws ArrayIndexOutOfBoundsException.
        int index = Integer.valueOf(mOldDesktopEffectValue);

        CharSequence curEffect = effects[index];

        mDeskTopEffectsList.setSummary(mContext.getString(R.string.preference_desktop_cur_effect)
                + ":" + curEffect);

        // Setting the list's value keeps its selection in step with the stored value.
        mDeskTopEffectsList.setValue(mOldDesktopEffectValue);

        // Listeners are attached last; from here on, user edits reach onPreferenceChange.
        mDesktopLoopSwitch.setOnPreferenceChangeListener(this);
        mDeskTopEffectsList.setOnPreferenceChangeListener(this);

    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        // No preference in this class registers this listener; it just consumes the click.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        if (preference.getKey().equals(PF_DESKTOP_EFFECT)) {
            // Replace the list dialog with the effect picker activity
            Dialog dialog = mDeskTopEffectsList.getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            Intent intent = new Intent(G.sNavilActivity, EffectListActivity.class);
            // The picker receives the value as an index. For example, "3" is sent as 3.
            intent.putExtra(CUR_EFFECT_VALUE, Integer.parseInt(mNewDesktopEffectValue));
            // Request code 1 is not checked on return; any result that carries data is taken as
            // the new effect.
            this.startActivityForResult(intent, 1);
        }

        // The superclass result is returned unchanged for every preference.
        return super.onPreferenceTreeClick(preferenceScreen, preference);

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any callback marks a change, even one back to the same value; onPause filters those out
        // by comparing against the old values.
        mIshasChange = true;
        String key = preference.getKey();

        if (PF_DESKTOP_LOOP.equals(key)) {
            mNewDesktopLoopValue = (Boolean) newValue;
        } else if (PF_DESKTOP_EFFECT.equals(key)) {
            mNewDesktopEffectValue = (String) newValue;
            CharSequence[] effects = mDeskTopEffectsList.getEntries();
            int index = Integer.valueOf(mNewDesktopEffectValue);
            CharSequence curEffect = effects[index];

            mDeskTopEffectsList.setSummary(mContext
                    .getString(R.string.preference_desktop_cur_effect) + ":" + curEffect);

        }
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked; only a null Intent skips the update. If the extra is missing,
        // index 0 is used.
        if (data != null) {
            mIshasChange = true;
            int result = data.getIntExtra(NEW_EFFECT_VALUE, 0);
            CharSequence[] effects = mDeskTopEffectsList.getEntries();
            CharSequence curEffect = effects[result];

            mDeskTopEffectsList.setSummary(getResources().getString(
                    R.string.preference_desktop_cur_effect)
                    + ":" + curEffect);

            // The index is stored back as a string, so 4 becomes "4". This matches the list's
            // value format, so onPause compares like with like.
            mNewDesktopEffectValue = String.valueOf(result);
            // setValue also persists the value through the list preference.
            mDeskTopEffectsList.setValue(mNewDesktopEffectValue);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        Logit.d(TAG, "onPause-->");
        super.onPause();
        // The old values are updated after posting. Later pauses compare against the values
        // last reported.
        if (mIshasChange) {
            // The flag is cleared first, so the next pause posts nothing unless a new edit
            // arrives.
            mIshasChange = false;
            Logit.d(TAG, "onPause-->mNewDesktopLoopValue = " + mNewDesktopLoopValue
                    + "; mOldDesktopLoopValue = " + mOldDesktopLoopValue);
            // For example, turning the loop on and back off before pausing sets the flag but
            // leaves new equal to old, so no event is posted.
            if (mNewDesktopLoopValue != mOldDesktopLoopValue) {
                G.sEventBus
                        .post(
                                new NavilEvents.UpdateSettingPreferenceEvent(PF_DESKTOP_LOOP,
                                        mNewDesktopLoopValue));
                mOldDesktopLoopValue = mNewDesktopLoopValue;
            }

            Logit.d(TAG, "onPause-->mNewWallPaperRollValue = " + mNewDesktopEffectValue
                    + "; mOldDesktopEffectValue = " + mOldDesktopEffectValue);
            // Values are compared with equals, so a picked "3" against a stored "3" counts as
            // unchanged.
            if (!mNewDesktopEffectValue.equals(mOldDesktopEffectValue)) {
                G.sEventBus
                        .post(
                                new NavilEvents.UpdateSettingPreferenceEvent(PF_DESKTOP_EFFECT,
                                        mNewDesktopEffectValue));
                mOldDesktopEffectValue = mNewDesktopEffectValue;
            }

        }
    }
}
