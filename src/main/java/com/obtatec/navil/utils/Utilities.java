package com.obtatec.navil.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.provider.Settings;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilLauncherActivity;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.LCanvasS;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.CellUnitSView;
import com.obtatec.navil.ui.workspace.DesktopLayer;
import com.obtatec.navil.ui.workspace.FolderLayer;
import com.obtatec.navil.ui.workspace.FolderSView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the launcher. The state kept here (touch gate, default icon, edit-mode
 * animators) belongs to one activity and is dropped by staticReset().
 */
public class Utilities {
    private static final String TAG = "Utilities";

    // -----------------------------------------------------------------
    // Raw resources
    // -----------------------------------------------------------------

    /**
     * Points parser at res/raw/<name>, looked up by name, and leaves it at START_DOCUMENT. A
     * missing file throws Resources.NotFoundException.
     */
    public static void autoInput(XmlPullParser parser, String name, Context ctx)
            throws XmlPullParserException {
        Resources res = ctx.getResources();
        int id = res.getIdentifier(name, "raw", ctx.getPackageName());
        InputStream in = res.openRawResource(id);
        try {
            parser.setInput(new ByteArrayInputStream(ByteStreams.toByteArray(in)), null);
        } catch (IOException e) {
            throw new XmlPullParserException(e.toString(), parser, e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    /**
     * Reads the string arrays of res/raw/<name>, shaped like a values file:
     * <resources><string-array name="need_list"><item>com.x.Activity</item></string-array></resources>.
     * Only arrays whose name is in tags are kept, each under its name; item texts are trimmed.
     */
    public static HashMap<String, ArrayList<String>> loadStringArray(String name, List<String> tags)
            throws XmlPullParserException, IOException {
        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        autoInput(parser, name, G.sNavilApp);

        // The list being filled, or null outside a wanted array.
        ArrayList<String> items = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("string-array".equals(tag)) {
                    String arrayName = parser.getAttributeValue(null, "name");
                    if (tags.contains(arrayName)) {
                        items = result.get(arrayName);
                        if (items == null) {
                            items = new ArrayList<String>();
                            result.put(arrayName, items);
                        }
                    }
                } else if ("item".equals(tag) && items != null) {
                    items.add(parser.nextText().trim());
                }
            } else if (eventType == XmlPullParser.END_TAG && "string-array".equals(parser.getName())) {
                items = null;
            }
            eventType = parser.next();
        }
        return result;
    }

    // -----------------------------------------------------------------
    // Platform
    // -----------------------------------------------------------------

    /**
     * Themed icons come from the platform's theme engine when the platform offers one.
     */
    public static boolean isThemeOpen() {
        return NavilSettings.isGnThemeSupport;
    }

    public static boolean isPlatformQCOM() {
        String platform = (SystemProperties.get("ro.board.platform", "") + " "
                + SystemProperties.get("ro.hardware", "")).toLowerCase(Locale.US);
        return platform.contains("qcom") || platform.contains("msm");
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * A wallpaper that does not scroll across pages: none, a live one, or an image narrower than
     * it is tall.
     */
    public static boolean isSingleWallpaper(Context context) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        if (wm.getWallpaperInfo() != null) {
            return true;
        }
        Bitmap wallpaper = wm.getBitmap();
        return wallpaper == null || wallpaper.getWidth() < wallpaper.getHeight();
    }

    private static final long RESTART_DELAY = 500;

    /**
     * Schedules the launcher activity to start again shortly and kills this process.
     */
    public static void restart(Context context) {
        Intent intent = new Intent(context, NavilLauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY, pi);
        Logit.e(TAG, "restart");
        Process.killProcess(Process.myPid());
    }

    /**
     * The platform's long-press pattern. With bFollowSystemSetting, nothing vibrates while the
     * user has switched haptic feedback off.
     */
    private static final long[] LONG_PRESS_PATTERN = { 0, 1, 20, 21 };

    public static void vibratorForLongPress(boolean bFollowSystemSetting) {
        if (bFollowSystemSetting && Settings.System.getInt(G.sNavilApp.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 0) {
            return;
        }
        Vibrator vibrator = (Vibrator) G.sNavilApp.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(LONG_PRESS_PATTERN, -1);
    }

    // -----------------------------------------------------------------
    // Touch gate
    // -----------------------------------------------------------------

    private static final Object sTouchLock = new Object();
    /**
     * Number of disable calls not yet matched by an enable; touch passes only at 0. Extra enables
     * do not go below 0.
     */
    private static int sTouchDisabledCount = 0;

    public static void disableAllTouchEvent() {
        synchronized (sTouchLock) {
            sTouchDisabledCount++;
        }
    }

    public static void enableAllTouchEvent() {
        synchronized (sTouchLock) {
            if (sTouchDisabledCount > 0) {
                sTouchDisabledCount--;
            }
        }
    }

    /**
     * Read by Controller.handleTouchEvent, which drops the event when this is false.
     */
    public static boolean isTouchEnabled() {
        synchronized (sTouchLock) {
            return sTouchDisabledCount == 0;
        }
    }

    // -----------------------------------------------------------------
    // Icons and bitmaps
    // -----------------------------------------------------------------

    private static CDrawable sSysDefaultIcon;

    /**
     * The platform's default app icon at the launcher's icon density. It is one shared instance,
     * so an item showing it is recognised by identity.
     */
    public static synchronized CDrawable getSysDefaultIcon() {
        if (sSysDefaultIcon == null) {
            Drawable d = Resources.getSystem().getDrawableForDensity(
                    android.R.mipmap.sym_def_app_icon, G.sIconDpi);
            sSysDefaultIcon = new CDrawable(drawableToBitmap(d));
        }
        return sSysDefaultIcon;
    }

    /**
     * Decodes an icon stored as an image BLOB. Null data or data that does not decode gives null.
     */
    public static CDrawable getDrawableFromByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new CDrawable(bitmap);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
    }

    /**
     * Renders the drawable into a new mutable ARGB bitmap of the given size. A size of 0 or less
     * (a drawable without intrinsic size) becomes 1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Renders an app icon into an ICON_SIZE square, scaled to fit with its aspect ratio kept and
     * centred. For example, a 96x48 icon into 72 gives 72x36 at (0, 18).
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        final int size = NavilSettings.getInteger("ICON_SIZE");
        if (icon instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) icon;
            Bitmap b = bd.getBitmap();
            // A bitmap without density would report its pixel size as its intrinsic size.
            if (b != null && b.getDensity() == Bitmap.DENSITY_NONE) {
                bd.setTargetDensity(context.getResources().getDisplayMetrics());
            }
        }
        int width = size;
        int height = size;
        int srcWidth = icon.getIntrinsicWidth();
        int srcHeight = icon.getIntrinsicHeight();
        if (srcWidth > 0 && srcHeight > 0) {
            if (srcWidth > srcHeight) {
                height = (int) (size * srcHeight / (float) srcWidth);
            } else if (srcHeight > srcWidth) {
                width = (int) (size * srcWidth / (float) srcHeight);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int left = (size - width) / 2;
        int top = (size - height) / 2;
        Rect oldBounds = icon.copyBounds();
        icon.setBounds(left, top, left + width, top + height);
        icon.draw(canvas);
        icon.setBounds(oldBounds);
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Draws the desktop layer in software (the items keep their bitmaps in CPU memory) into a new
     * bitmap of the layer's size, with the layer's origin at (0, 0). The blur layer blurs it in
     * place, so it is mutable.
     */
    public static Bitmap getSnapshotBuff(DesktopLayer desktop) {
        int[] pos = desktop.getPos();
        Bitmap bitmap = Bitmap.createBitmap(pos[SView.W], pos[SView.H], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        LCanvasS c = LCanvasS.create(canvas);
        c.translate(-pos[SView.X], -pos[SView.Y]);
        desktop.draw(c);
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Press feedback: the icon of a cell unit is highlighted at once.
     */
    public static void decorIconWithBlueOuterBlurIfPossible(SView sv) {
        if (sv instanceof CellUnitSView) {
            ((CellUnitSView) sv).highlightIconImm();
        }
    }

    /**
     * Removes the highlight of a cell unit after the highlighter's delay.
     */
    public static void delayedRmIconDecorIfPossible(SView sv) {
        if (sv instanceof CellUnitSView) {
            ((CellUnitSView) sv).deHighlightIcon();
        }
    }

    // -----------------------------------------------------------------
    // Seats
    // -----------------------------------------------------------------

    /**
     * The seats from `from` to `to` inclusive, one step at a time in either direction; {4, 2}
     * gives {4, 3, 2}.
     */
    private static int[] sequence(int from, int to) {
        int step = from <= to ? 1 : -1;
        int[] seq = new int[Math.abs(to - from) + 1];
        for (int i = 0; i < seq.length; i++) {
            seq[i] = from + i * step;
        }
        return seq;
    }

    /**
     * Flow chain for PageUtils.changeSeats, where the item at flow[i+1] moves into flow[i] and the
     * last seat ends empty. end is the empty seat and start the seat to empty, so the chain runs
     * from end back to start: flowSequence(0, 3) gives {3, 2, 1, 0}, shifting seats 0..2 up by one.
     * Equal seats give {start}, which moves nothing.
     */
    public static int[] flowSequence(int start, int end) {
        return sequence(end, start);
    }

    /**
     * Chain for DragHandlerForIphonePushMerge.doChangeSeat2, where the item in seat
     * changes[i+1] moves into changes[i]: start is the empty seat that is filled and end the seat
     * left empty, so generateSequenceChanges(2, 4) gives {2, 3, 4}. Equal seats mean no change and
     * give null, which both doChangeSeat2 and persistChanges skip.
     */
    public static int[] generateSequenceChanges(int start, int end) {
        if (start == end) {
            return null;
        }
        return sequence(start, end);
    }

    // -----------------------------------------------------------------
    // Edit mode
    // -----------------------------------------------------------------

    private static final float EDIT_SHAKE_DEGREES = 2f;
    private static final int EDIT_SHAKE_DURATION = 300;

    /**
     * One shake per run: 0 to +max to -max and back to 0, so a run ends with no rotation.
     */
    private static final GnAnimator.Eval sShakeEval = new GnAnimator.Eval() {
        @Override
        public float eval(float start, float end, float fraction) {
            return end * (float) Math.sin(2 * Math.PI * fraction);
        }
    };

    /**
     * The running shake of each item. Touched on the GL thread only.
     */
    private static final HashMap<SView, GnAnimator> sEditModeAnimators = new HashMap<SView, GnAnimator>();

    /**
     * true starts the edit-mode shake of the item (a small rotation about its centre, repeated on
     * the GL thread); false stops it and puts the item upright. The shake also stops by itself
     * at the end of a run once edit mode is over or the item has left its layer.
     */
    public static void setEditModeAnimator(final SView sv, boolean bStart) {
        GnAnimator anim = sEditModeAnimators.get(sv);
        if (bStart) {
            if (anim == null) {
                anim = new GnAnimator(G.sEventHandler).animate(sv);
                sEditModeAnimators.put(sv, anim);
                startShake(sv, anim);
            }
        } else if (anim != null) {
            stopShake(sv, anim);
        }
    }

    private static void startShake(final SView sv, final GnAnimator anim) {
        anim.rz(0, EDIT_SHAKE_DEGREES, sShakeEval).duration(EDIT_SHAKE_DURATION)
                .start(new GnAnimator.AnimatorStatusListenerAdapter() {
                    @Override
                    public void onEnd(GnAnimator animator) {
                        // A stop in between removed the animator from the map.
                        if (sEditModeAnimators.get(sv) != anim) {
                            return;
                        }
                        if (G.sEditMode && sv.getOwner() != null) {
                            startShake(sv, anim);
                        } else {
                            stopShake(sv, anim);
                        }
                    }
                });
    }

    private static void stopShake(SView sv, GnAnimator anim) {
        sEditModeAnimators.remove(sv);
        anim.cancel(false);
        anim.animateNull();
        sv.setRotation(0);
    }

    /**
     * Called after a drop with the dragged item's container from before the drop. When the item
     * came out of a folder that is now left with one child, the child takes the folder's place.
     * A folder still open in the folder layer is replaced when that layer closes.
     */
    public static void replaceFolderWhenDropIfNeed(long oldContainer) {
        if (oldContainer == -1) {
            return;
        }
        DesktopLayer dtLayer = LayerManager.getDesktopLayer();
        for (SView folder : dtLayer.getAllFolder()) {
            BasicInfo info = (BasicInfo) folder.getInfo();
            if (info.getID() != oldContainer) {
                continue;
            }
            if (((FolderSView) folder).getFolderChildCount() == 1) {
                FolderLayer folderLayer = LayerManager.getFolderLayer();
                if (folderLayer != null && folderLayer.isVisible()
                        && folderLayer.isThisFolder(folder)) {
                    folderLayer.setCheckChildCountisOne(true);
                    folderLayer.close();
                } else {
                    dtLayer.ChildRepalceFolderAsNewOne(folder);
                }
            }
            break;
        }
    }

    /**
     * Drops the activity-scoped state: touch is let through again, the default icon is rebuilt on
     * next use and the edit-mode animators are forgotten (their poster has been reset).
     */
    public static void staticReset() {
        synchronized (sTouchLock) {
            sTouchDisabledCount = 0;
        }
        synchronized (Utilities.class) {
            sSysDefaultIcon = null;
        }
        sEditModeAnimators.clear();
    }
}
