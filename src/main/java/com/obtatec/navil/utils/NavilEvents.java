/*
 * Defines plain holder classes whose constructors store their arguments and whose getters return
 * them, with no setters, so each object keeps the values it was built with. The list holders keep
 * the reference passed in rather than a copy, so later changes to that list are seen through
 * getData.
 */
package com.obtatec.navil.utils;

import com.obtatec.navil.db.BasicInfo;

import java.util.ArrayList;

public class NavilEvents {
    public static final String TAG = "NavilEvents";

    public static class DesktopDataReadyEvent {
        private ArrayList<BasicInfo> mData;

        public DesktopDataReadyEvent(ArrayList<BasicInfo> data) {
            mData = data;
        }

        public ArrayList<BasicInfo> getData() {
            return mData;
        }
    }

    public static class InstallAppEvent {

        private ArrayList<BasicInfo> mData;
        private boolean mIsInit;

        public InstallAppEvent(ArrayList<BasicInfo> data, boolean isInit) {
            mData = data;
            mIsInit = isInit;
        }

        public ArrayList<BasicInfo> getData() {
            return mData;
        }

        public boolean isInit() {
            return mIsInit;
        }
    }

    public static class UninstallAppEvent {
        private String mData;

        public UninstallAppEvent(String data) {
            mData = data;
        }

        public String getData() {
            return mData;
        }
    }

    public static class UpdateAppEvent {
        private String mData;

        public UpdateAppEvent(String data) {
            mData = data;
        }

        public String getDadata() {
            return mData;
        }
    }

    /**
     * Has no fields; its type alone is the message.
     */
    public static class RefreshAppTitleAndIconEvent {}

    public static class UpdateSettingPreferenceEvent {
        /**
         * Typed as Object, so readers must cast it according to the preference type string.
         */
        private Object mValue;
        private String mPreferenceType;

        public UpdateSettingPreferenceEvent(String preferenceType, Object value) {
            mValue = value;
            mPreferenceType = preferenceType;
        }

        public String getPreferenceType() {
            return mPreferenceType;
        }

        public Object getPreferenceValue() {
            return mValue;
        }
    }

    public static class UpdataAttentionDataEvent {
        /**
         * Allowed values for the attention type; the constructor does not check them, so any int
         * is stored.
         */
        public static final int ATTENTION_TYPE_MISS_CALL = 0;
        public static final int ATTENTION_TYPE_MISS_MMS = 1;
        
        private int mAttentionType;
        private int mValue;
        
        public UpdataAttentionDataEvent(int attentionType, int value) {
            mAttentionType = attentionType;
            mValue = value;
        }
        
        public int getAttentionType() {
            return mAttentionType;
        }
        
        public int getAttentionValue() {
            return mValue;
        }
    }
}
