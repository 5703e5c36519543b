/*
 * Gathers the launcher's layout and behaviour settings from XML configuration resources into one
 * shared map and reads them back through typed getters. loadSettings must run before any getter
 * that takes no default. It first merges the global file, then the resolution files, so a later
 * source replaces an earlier value for the same key. It then adds the status bar height and an
 * icon size derived from the loaded values. Values taken from XML are stored as text and converted
 * on each read, so a malformed value fails at read time, not at load time.
 */
package com.obtatec.navil.settings;

import android.os.SystemProperties;
import android.view.ViewConfiguration;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NavilSettings {
    private static final String TAG = "parse-config";
    /**
     * Every getter and loadSettings read or write this one map through sInstance; nothing here
     * synchronizes access to it.
     */
    private HashMap<String, Object> mSettings = new HashMap<String, Object>();
    public static final NavilSettings sInstance = new NavilSettings();

    public static String CUSTOM_CONFIG = " ";

    public static final int Y_OFFSET_WHEN_DRAG = -20;

    /**
     * Read once when the class is initialised, so later changes to the system timeout are not seen
     * here.
     */
    public static final long sLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    
    /**
     * True only when the system property matches this exact text; a missing property reads as an
     * empty string and gives false.
     */
    public static final boolean gnQMflag = SystemProperties.get("ro.gn.oversea.custom")
            .equals("PAKISTAN_QMOBILE");

    public static final boolean isDebugVersion = false;

    private static final String NAVAIL_VERSION = "1.0.1.e";

    /**
     * The property defaults to "no", so it is true only when it is set to exactly "yes".
     */
    public static final boolean isGnThemeSupport = SystemProperties.get(
            "ro.gn.theme.prop", "no").equals("yes");

    /**
     * These three names are passed, together with the parser, to Utilities.autoInput, which feeds
     * the parser its input.
     */
    private static final String XML_RESOLUTION_RATIO_CONFIGS = "resolution_ratio_config";

    private static final String XML_PATCH_RATIO_CONFIGS = "patch_ratio_config";
    
    private static final String XML_GLOBAL_CONFIGS = "global_config";

    /**
     * Holder for the entries gathered by one read pass before they are merged into mSettings.
     */
    private static class DataSet {
        HashMap<String, Object> mDataMap = new HashMap<String, Object>();

        public HashMap<String, Object> getDataPack() {
            return mDataMap;
        }
    }

    /**
     * These key strings must match the child element names in the resolution files, or the name
     * attributes in the global file, for a lookup to find them.
     */
    public static final String DESKTOP_CELL_HEIGHT = "CELL_HEIGHT";
    public static final String DESKTOP_CELL_WIDTH = "CELL_WIDTH";
    public static final String DESKTOP_ROW_COUNT = "ROW_NUM";
    public static final String DESKTOP_COLUMN_COUNT = "COLUMN_NUM";
    public static final String DESKTOP_SPACE_IN_ICON_TEXT = "SPACE_IN_ICON_TEXT";
    public static final String DESKTOP_MAX_SCREEN_COUNT = "MAX_SCREEN_COUNT";

    public static final String HOTSEAT_SPACE_IN_ICON_TEXT = "HOTSEAT_SPACE_IN_ICON_TEXT";
    public static final String HOTSEAT_PADDING = "HOTSEAT_PADDING";
    
    public static final String FOLDER_SPACE_IN_ICON_TEXT = "FOLDER_SPACE_INICON_TEXT";
    public static final String FOLDER_CELL_WIDTH = "FOLDER_CELL_WIDTH";
    public static final String FOLDER_CELL_HEIGHT = "FOLDER_CELL_HEIGHT";
    public static final String FOLDER_PADDING = "FOLDER_PADDING";
    public static final String FOLDER_TITLE_PADDING = "FOLDER_TITLE_PADDING";
    public static final String FOLDER_ROW_COUNT = "FOLDER_ROW_COUNT";
    public static final String FOLDER_COLUMN_COUNT = "FOLDER_COLUMN_COUNT";
    public static final String FOLDER_MAX_CHILDREN_COUNT = "FOLDER_MAX_CHILDREN_COUNT";
    public static final String FOLDER_ICON_SNAP_WIDTH = "FOLDER_ICON_SNAP_WIDTH";
    public static final String FOLDER_ICON_SNAP_HEIGHT = "FOLDER_ICON_SNAP_HEIGHTE";
    public static final String FOLDER_ICON_SNAP_OUT_PADDING = "FOLDER_ICON_SNAP_OUT_PADDING";
    public static final String FOLDER_ICON_SNAP_ROW_COUNT = "FOLDER_ICON_SNAP_ROW_COUNTE";
    public static final String FOLDER_ICON_SNAP_COLUMN_COUNT = "FOLDER_ICON_SNAP_COLUMN_COUNT";
    public static final String FOLDER_CENTER_LAYER_PADDING = "FOLDER_CENTER_LAYER_PADDING";

    public static final String HOT_SEAT_MAX_COLUMN_NUM = "HOT_SEAT_MAX_COLUMN_NUM";
    public static final String HOT_SEAT_ROW_NUM = "HOT_SEAT_ROW_NUM";
    public static final int HOTSEAT_SCREEN = -100;
    public static final String HOT_SEAT_HEIGHT = "HOT_SEAT_HEIGHT";

    public static final String TEXT_SHADOW_COLOR = "TEXT_SHADOW_COLOR";
    public static final String TEXT_COLOR = "TEXT_COLOR";
    public static final String ATTENTION_TEXT_SIZE = "ATTENTION_TEXT_SIZE";
    public static final String TEXT_PADDING_IN_CELL = "TEXT_PADDING_IN_CELL";
    public static final String STK_PACKAGE = "com.android.stk";
    public static final String STK2_PACKAGE = "com.android.stk2";
    public static final String ICON_WIDTH = "ICON_WIDTH";
    public static final String ICON_HEIGHT = "ICON_HEIGHT";
    public static final String ICON_SIZE = "ICON_SIZE";
    public static final String TEXT_SIZE = "TEXT_SIZE";
    public static final String FOLDER_TITLE_TEXT_SIZE = "FOLDER_TITLE_TEXT_SIZE";
    public static final String FOLDER_TITLE_HEIGHT = "FOLDER_TITLE_HEIGHT";
    public static final String INFO_ZONE_HEIGHT = "INFO_ZONE_HEIGHT";
    public static final String INDICATOR_HEIGHT = "INDICATOR_HEIGHT";
    public static final String STATUS_BAR_HEIGHT = "STATUS_BAR_HEIGHT";
    public static final String DRAG_BG_COLOR = "DRAG_BG_COLOR";

    public static final String NAVIL_G_CFG_VIVRATE_FOR_DRAG_START = "cfg_linear_vibrate_for_drag_start";
    public static final String NAVIL_G_CFG_VIVRATE_FOR_RECYCLING = "cfg_linear_vibrate_for_recycling";
    public static final String NAVIL_G_CFG_VIVRATE_FOR_SCREEN_CHANGE = "cfg_linear_vibrate_for_screen_change";
    public static final String NAVIL_G_CFG_VIVRATE_FOR_UNINSTALL = "cfg_linear_vibrate_for_uninstall";
    public static final String NAVIL_G_CFG_VIVRATE_FOR_DRAG_DROP = "cfg_linear_vibrate_for_drag_drop";
    public static final String NAVIL_G_CFG_VIVRATE_FOR_DRAGING = "cfg_linear_vibrate_for_dragging";
    public static final String NAVIL_G_CFG_VIVRATE_FOR_SYSTEM_VIBRATE = "cfg_linear_open_system_vibrate";
    

    public static final String NAVIL_G_CFG_HOME_PAGE_INDEX = "cfg_default_home_page_index";
    public static final String NAVIL_G_CFG_DESKTOP_DEFAULT_EFFECT = "cfg_default_desktop_effect";
    public static final String NAVIL_G_CFG_DESKTOP_LOOP = "cfg_default_desktop_loop";

    private NavilSettings() {
    }

    public static final String getVersion() {
        return NAVAIL_VERSION;
    }

    public NavilSettings getInstance() {
        return sInstance;
    }

    /**
     * With a 720 by 1280 display and an ICON_WIDTH of 96 and ICON_HEIGHT of 90, the resolution
     * section config_720_1280 is read and ICON_SIZE becomes 90.
     */
    public static void loadSettings() {
        Logit.d("xml", "loadSettings...");
        // Global values go in first so that resolution-specific values with the same key replace
        // them.
        sInstance.mSettings.putAll(readGlobalConfigs().getDataPack());
        sInstance.mSettings.putAll(readResolutionRatioConfigs().getDataPack());
        
        // Put after both merges, so the measured value replaces any STATUS_BAR_HEIGHT given in the
        // XML.
        sInstance.mSettings.put(NavilSettings.STATUS_BAR_HEIGHT,getStatusBarHeight());
        
        // Both keys must already be present from the XML; a missing one triggers Debug.asserts,
        // and ret.toString() then throws.
        int iconSize = Math.min(getInteger(NavilSettings.ICON_WIDTH), getInteger(NavilSettings.ICON_HEIGHT));
        Logit.d("xml", "iconSize = " + iconSize);
        sInstance.mSettings.put(NavilSettings.ICON_SIZE, iconSize);
        
        // Both calls have empty bodies, so they add nothing to the map.
        loadGlobalConfigs();
        loadResolutionRationConf();
    }

    public static int getInteger(String key) {
        Object ret = sInstance.mSettings.get(key);
        Debug.asserts(ret != null, "key = " + key);
        // Converts through toString, so a stored Integer and XML text such as "48" both work; hex
        // or other non-decimal text throws NumberFormatException.
        return Integer.valueOf(ret.toString());
    }

    public static int getInteger(String key, int defaultVal) {
        // The default applies only when the key is absent; a key that is present but holds
        // non-numeric text still throws.
        return sInstance.mSettings.containsKey(key) ? getInteger(key) : defaultVal;
    }

    public static String getString(String key) {
        Object obj = sInstance.mSettings.get(key);
        // String.valueOf on a missing key returns the text "null", not null.
        return String.valueOf(obj);
    }

    public static String getString(String key, String defaultVal) {
        return sInstance.mSettings.containsKey(key) ? getString(key) : defaultVal;
    }

    public static Boolean getBoolean(String key) {
        Object obj = sInstance.mSettings.get(key);
        Debug.asserts(obj != null, "key = " + key);
        // Boolean.valueOf is true only for "true", in any letter case, so text such as "1" or
        // "yes" reads as false.
        return Boolean.valueOf(obj.toString());
    }

    public static Boolean getBoolean(String key, boolean defaultVal) {
        return !sInstance.mSettings.containsKey(key) ? Boolean.valueOf(defaultVal) : getBoolean(key);
    }

    public static Long getLong(String key) {
        // Requires the stored value to be a String, which is how both XML readers store values.
        String value = (String) sInstance.mSettings.get(key);
        long val;
        if (value.startsWith("0x") || value.startsWith("0X")) {
            // For "0x1F" the prefix is dropped and "1F" is parsed in base 16, giving 31.
            val = Long.valueOf(value.substring(2), 16);
        } else {
            val = Long.valueOf((String) sInstance.mSettings.get(key));
        }
        return val;
    }

    public static Long getLong(String key, Long defaultVal) {
        return sInstance.mSettings.containsKey(key) ? getLong(key) : defaultVal;
    }

    /**
     * Collects flat entries of the form <integer name="key">value</integer>, keeping only tags
     * whose name is in typeSet; when a name repeats, the later value replaces the earlier one.
     */
    public static void parseArrayConfigFromXML(DataSet data, String fileName, HashSet<String> typeSet) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            Utilities.autoInput(xpp, fileName, G.sNavilApp);
            int type = xpp.getEventType();

            HashMap<String, Object> dataPack = data.getDataPack();
            do {
                // 2 is XmlPullParser.START_TAG.
                if (2 == type) {
                    String tagName = xpp.getName();
                    int count = xpp.getAttributeCount();
                    if (typeSet.contains(tagName) && count > 0) {
                        // Only the first attribute is examined, and it must be "name"; any other
                        // first attribute triggers the assert and the tag is skipped.
                        String attrName = xpp.getAttributeName(0);
                        if ("name".equals(attrName)) {
                            String val = xpp.getAttributeValue(0);
                            // nextText leaves the parser on this element's end tag, and the
                            // following next() moves past it.
                            dataPack.put(val, xpp.nextText());
                        } else {
                            Debug.asserts(false);
                        }
                    }
                }
                type = xpp.next();
            } while (type != XmlPullParser.END_DOCUMENT);

        } catch (Exception ex) {
            Logit.d(TAG, "readGlobalConfigs Exception", ex);
        }
    }
    
    private static DataSet readGlobalConfigs() {
        DataSet dataSet = new DataSet();

        HashSet<String> validConfigTypeSet = new HashSet<String>();
        validConfigTypeSet.add("bool");
        validConfigTypeSet.add("integer");
        validConfigTypeSet.add("string");
        Logit.d("xml", "readGlobalConfigs...");
        parseArrayConfigFromXML(dataSet, XML_GLOBAL_CONFIGS, validConfigTypeSet);
        verifyAndCheckDataSet(dataSet, "readGlobalConfigs");
        Logit.d("xml", "dataSet = " + dataSet);
        return dataSet;
    }

    public static void loadGlobalConfigs() {

    }

    public static void loadResolutionRationConf() {
    }

    public static DataSet readResolutionRatioConfigs() {
        DataSet dataSet = new DataSet();
        // For a 720 by 1280 display this gives "config_720_1280"; the patch section name adds "_"
        // and CUSTOM_CONFIG to it.
        String flag = "config_" + G.sDisplayWidth + "_" + G.sDisplayHeight;
        String optionalFlag = flag + "_" + CUSTOM_CONFIG;
        parseStackConfigFromXML(dataSet, XML_RESOLUTION_RATIO_CONFIGS, flag);
        // The patch pass writes into the same map after the resolution pass, so a patch value
        // replaces the base value for the same key.
        parseStackConfigFromXML(dataSet, XML_PATCH_RATIO_CONFIGS, optionalFlag);

        verifyAndCheckDataSet(dataSet, "readResolutionRatioConf");
        return dataSet;
    }

    /**
     * Searches for the first start tag named exactly flag and reads only that section; if no tag
     * matches, data is left unchanged.
     */
    public static void parseStackConfigFromXML(DataSet data, String fileName, String flag) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            Utilities.autoInput(xpp, fileName, G.sNavilApp);
            int type = xpp.getEventType();

            HashMap<String, Object> dataPack = data.getDataPack();
            do {
                if (2 == type) {
                    String tagName = xpp.getName();
                    if (tagName.equals(flag)) {
                        readItemConfigs(xpp, dataPack);
                        // Stops after the first matching section, so a later section with the same
                        // name is never read.
                        break;
                    }
                }
                type = xpp.next();
            } while (type != XmlPullParser.END_DOCUMENT);

        } catch (Exception ex) {
            Logit.d(TAG, "parseConfigFromXML Exception", ex);
        }
        return;
    }

    /**
     * Called with the parser on the section's start tag; each child element's name becomes a key
     * and its text becomes the value.
     */
    private static void readItemConfigs(XmlPullParser xpp, HashMap<String, Object> dataPack) {
        try {
            // Steps off the section's start tag; a whitespace text event here is not a start tag,
            // and nextTag below skips past it.
            int type = xpp.next();
            do {
                if (2 == type) {
                    String key = xpp.getName();
                    String val = xpp.nextText();
                    dataPack.put(key, val);
                }
                // After nextText the parser sits on the child's end tag, so nextTag lands on the
                // next child's start tag, or on the section's end tag, which ends the loop.
                type = xpp.nextTag();
            } while (type != XmlPullParser.END_TAG);
        } catch (Exception ex) {
            Logit.d(TAG, "readItemConfigs Exception", ex);
        }
        return;
    }

    /**
     * Logging only: writes each entry of the data set; the TAG parameter hides the class field of
     * the same name.
     */
    private static void verifyAndCheckDataSet(DataSet data, String TAG) {
        Logit.d("xml", "\n" + TAG);
        HashMap<String, Object> in = data.getDataPack();
        Set<Map.Entry<String, Object>> entries = in.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            Logit.d("xml", "[" + (String) entry.getKey() + "," + entry.getValue().toString() + "]");
        }
    }

    /**
     * Returns the status bar height in pixels by reading the resource id from the field
     * status_bar_height through reflection and resolving it with G.sRes.
     */
    public static int getStatusBarHeight() {
		int sbar = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			sbar = G.sRes.getDimensionPixelSize(x);
		} catch (Exception e1) {
			// When the reflective lookup throws, a fixed resource id is resolved instead; if that
			// lookup also fails, the exception propagates to the caller.
			int rid = 0x0105000c;
			sbar = G.sRes.getDimensionPixelSize(rid);
		}
		return sbar;
	}

}
