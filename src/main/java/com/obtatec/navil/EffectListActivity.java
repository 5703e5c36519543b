/*
 * Lets the user pick a desktop switch effect from a list of icons, titles and radio buttons, and
 * saves the choice. onCreate loads the effect titles and icon names, resolves the icons to
 * drawable IDs, and seeds both positions from the stored effect index. Tapping a row or checking
 * its radio button moves mNewPosition. Confirm writes mNewPosition to the navilSettingPreference
 * file under desktop_effect, returns it as the activity result and posts an
 * UpdateSettingPreferenceEvent, but only when it differs from the index the screen opened with.
 */
package com.obtatec.navil;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.NavilEvents;

public class EffectListActivity  extends Activity {
    private final String TAG = "EffectListActivity";
    private final String CUR_EFFECT_VALUE = "curEffectValue";
    /**
     * Extra key under which confirm hands the chosen index back to the caller.
     */
    private final String NEW_EFFECT_VALUE = "newEffectValue";

    private String[] mTitles;
    private int[] mImgIds;
    private ListView mListView;
    private ListItemOnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Index of the effect currently checked in the list. It is -1 until onCreate reads the stored
     * value.
     */
    private int mNewPosition = -1;
    /**
     * Index stored when the screen opened. Confirm compares against it so that an unchanged choice
     * is not saved again.
     */
    private int mOldPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isWhiteTheme = G.sSystemThemeWhite;
        // The theme is applied before super.onCreate and setContentView, so the window and action
        // bar are built with it.
        if(isWhiteTheme) {
            setTheme(R.style.Theme_Light_ActionBar);
        } else {
            setTheme(R.style.Theme_Black_ActionBar);
        }
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.preference_desktop_switch_effect);
        setContentView(R.layout.effects_list_layout);

        // 获取effect名字
        String[] desktopEffects = G.sRes.getStringArray(R.array.desktop_effects_entries);
        mTitles = desktopEffects;
        // 获取effect对应图标的String 数组（图标名字），并保存在imgsArray中
        String[] imgsArray = G.sRes.getStringArray(R.array.desktop_effects_icons);
        int size = imgsArray.length;
        // 通过图标名字获取图标
        Resources res = getResources();
        String pkgName = getPackageName();
        int avalid = 0;
        mImgIds = new int[size];
        for (int i=0; i<size; i++) {
            // getIdentifier returns 0 for a name with no matching drawable, so such entries keep
            // the array default of 0.
            avalid = res.getIdentifier(imgsArray[i], "drawable", pkgName);
            if (avalid != 0) {
                mImgIds[i] = avalid;
            }
        }

        String curEffect = getCurEffect();
        // The stored value is a decimal index string; for example "2" selects the third row. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException here.
        mNewPosition = Integer.valueOf(curEffect);
        mOldPosition = mNewPosition;

        Button cancleBtn = (Button)findViewById(R.id.cancelBtn);
        Button confirmBtn = (Button)findViewById(R.id.confirmBtn);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the selection is unchanged, no result is set and the screen simply closes, so
                // the caller gets the default canceled result.
                if (mOldPosition != mNewPosition) {
                    Intent it = new Intent();
                    it.putExtra(NEW_EFFECT_VALUE, mNewPosition);

                    setResult(RESULT_OK, it);
                    String key = "desktop_effect";

                    SharedPreferences sp = getSharedPreferences("navilSettingPreference", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString(key, String.valueOf(mNewPosition));
                    // commit writes synchronously, so the new value is stored before the event
                    // below is posted.
                    edit.commit();
                    Logit.d(TAG, "confirm-->mNewPosition = " + mNewPosition);

                    // Listeners receive the same key and string value that was just stored.
                    G.sEventBus.post(new NavilEvents.UpdateSettingPreferenceEvent(key,
                            String.valueOf(mNewPosition)));
                }

                finish();
            }
        });

        mListView = (ListView)findViewById(R.id.EffectList);
        EffectListAdapter adatper = new EffectListAdapter(mTitles, mImgIds);
        mListView.setAdapter(adatper);
        // Tapping anywhere in a row selects it, not only tapping its radio button.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                RadioButton rb = (RadioButton)view.findViewById(R.id.itemRadioBtn);
                updateListCheckState(mListView, position);
                mNewPosition = position;
            }
        });
        mOnCheckedChangeListener = new ListItemOnCheckedChangeListener();
    }

    private String getCurEffect() {
        SharedPreferences sh;
        sh = getSharedPreferences("navilSettingPreference", MODE_PRIVATE);
        // Falls back to the configured default effect when nothing is stored yet.
        String effect = sh.getString("desktop_effect", NavilSettings.getString("cfg_default_desktop_effect"));

        return effect;
    }

    /**
     * Only rows currently attached to the ListView are updated; rows scrolled off screen get their
     * state from getView when they are rebound. The boxed position is compared with each button's
     * tag through equals, so the tag set in getView must stay an Integer.
     */
    private static void updateListCheckState(ListView lv, Integer selectedRbTag) {
        int childCount = lv.getChildCount();

        for (int i=0; i< childCount; i++) {
            View v = lv.getChildAt(i);
            RadioButton rb = (RadioButton)v.findViewById(R.id.itemRadioBtn);

            if (rb != null) {
                if (selectedRbTag.equals(rb.getTag())) {
                    rb.setChecked(true);
                } else {
                    rb.setChecked(false);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }

    /**
     * One instance is shared by every row's radio button. Uncheck events are ignored, because
     * updateListCheckState itself unchecks the other rows.
     */
    class ListItemOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The tag holds the row position that getView stored.
                int position = (Integer)buttonView.getTag();
                updateListCheckState(mListView, position);
                mNewPosition = position;
            }
        }
    }

    public class EffectListAdapter extends BaseAdapter {
        String[] mTitles;
        int[] mImgs;

        LayoutInflater mInflater;
        Integer mTemp = -1;
        public EffectListAdapter(String[] titles, int[] imgs) {
            mInflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            mTitles = titles;
            mImgs = imgs;
            mTemp = mNewPosition;
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }
        @Override
        public Object getItem(int arg0) {
            return null;
        }
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // A recycled row is reused and fully rebound below, so no stale title, icon or tag
            // survives.
            if (convertView != null) {
                v = convertView;
            } else {
                v = mInflater.inflate(R.layout.effects_item_list, null);
            }
            ImageView itemImage = (ImageView)v.findViewById(R.id.itemImage);
            TextView itemTitle = (TextView)v.findViewById(R.id.itemTitle);
            RadioButton itemRadioBtn = (RadioButton)v.findViewById(R.id.itemRadioBtn);

            itemTitle.setText(mTitles[position]);
            itemImage.setImageResource(mImgs[position]);
            itemRadioBtn.setTag(Integer.valueOf(position));
            // The listener is detached before the reset to false, so rebinding a recycled row
            // cannot fire onCheckedChanged and move the selection. It is attached again before the
            // checked state is restored.
            itemRadioBtn.setOnCheckedChangeListener(null);
            itemRadioBtn.setChecked(false);
            itemRadioBtn
                    .setOnCheckedChangeListener(mOnCheckedChangeListener);

            // Checking the selected row here fires the listener, which re-applies the same
            // position. For example, with mNewPosition 4, row 4 checks itself,
            // updateListCheckState unchecks the other visible rows, and mNewPosition stays 4.
            if (mNewPosition == position) {
                itemRadioBtn.setChecked(true);
            }
            return v;
        }
    }
}
