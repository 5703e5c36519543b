/*
 * Plays launcher haptic patterns through a vibrateEx(byte[]) method looked up on Vibrator by
 * reflection. Construction, through getInstance, probes for that method and only then loads one
 * pattern per event from a text file, trying external storage before the app assets; reload
 * re-reads the files on the same instance. Each vibrateFor method plays its pattern when the probe
 * succeeded, G.sVibrationOpen is set and its NavilSettings flag is on. Dragging keeps one pattern
 * per file line, whose first byte is a speed threshold that getBufferMatch uses to choose one.
 */
package com.obtatec.navil.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Vibrator;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class LinearVibrator {
    private static final String TAG = "LinearVibrator";
    private static final boolean DEBUG = false;

    /**
     * Each path is relative: it is appended to the external storage directory and also used
     * unchanged as an asset name.
     */
    public static final String mFileForDragStart = "gn_haptic/NavilLauncher/drag_start.htxt";
    public static final String mFileForDragDrop = "gn_haptic/NavilLauncher/drag_drop.htxt";
    public static final String mFileForRecycling = "gn_haptic/NavilLauncher/recycling.htxt";
    public static final String mFileForUninstall = "gn_haptic/NavilLauncher/uninstall.htxt";
    public static final String mFileForDragging = "gn_haptic/NavilLauncher/dragging.htxt";
    public static final String mFileForScreenChange = "gn_haptic/NavilLauncher/screen_change.htxt";

    /**
     * Null when neither source could be read; vibrate then returns false without calling
     * vibrateEx.
     */
    private byte[] mDataForDragStart;
    private byte[] mDataForDragDrop;
    private byte[] mDataForRecycling;
    private byte[] mDataForUninstalling;
    private byte[] mDataForScreenChange;
    /**
     * One buffer per non-empty line of the dragging file, in file order, each at least one byte
     * long, which getBufferMatch relies on when it reads element 0.
     */
    private ArrayList<byte[]> mVaryDataForDragging = new ArrayList<byte[]>();

    private Vibrator mVibrator;
    /**
     * Set once in the constructor; reload probes again but never stores the result here.
     */
    private boolean mbVibrateInterfaceAvalible;

    private LinearVibrator() {
        // G.sNavilActivity must already be set, since it supplies the vibrator service and later
        // the assets.
        mVibrator = (Vibrator) G.sNavilActivity.getSystemService(
                Context.VIBRATOR_SERVICE);
        mbVibrateInterfaceAvalible = isVibrateInterfaceAvaliable();

        if (mbVibrateInterfaceAvalible) {
            createDragStartData();
            createDragDropData();
            createRecylingData();
            createUninstallData();
            createDraggingData();
            createScreenChangeData();
        }
    }

    /**
     * Acts only on an existing instance, so before the first getInstance call it does nothing;
     * otherwise the current file contents, external or asset, replace the loaded patterns.
     */
    public static void reload() {
        if (G.sLinearVibrator != null
                && G.sLinearVibrator.isVibrateInterfaceAvaliable()) {
            G.sLinearVibrator.createDragStartData();
            G.sLinearVibrator.createDragDropData();
            G.sLinearVibrator.createRecylingData();
            G.sLinearVibrator.createUninstallData();
            G.sLinearVibrator.createDraggingData();
            G.sLinearVibrator.createScreenChangeData();
        }
    }

    private void createDragStartData() {
        mDataForDragStart = readHapticFile(mFileForDragStart);
    }

    private void createDragDropData() {
        mDataForDragDrop = readHapticFile(mFileForDragDrop);
    }

    private void createRecylingData() {
        mDataForRecycling = readHapticFile(mFileForRecycling);
    }

    private void createUninstallData() {
        mDataForUninstalling = readHapticFile(mFileForUninstall);
    }

    private void createScreenChangeData() {
        mDataForScreenChange = readHapticFile(mFileForScreenChange);
    }

    /**
     * The vary-speed readers clear the list first, so a reload replaces the dragging buffers
     * instead of appending to them.
     */
    private void createDraggingData() {
        readVarySpeedFile(mFileForDragging, mVaryDataForDragging);
    }

    public static LinearVibrator getInstance() {
        if (G.sLinearVibrator == null) {
            G.sLinearVibrator = new LinearVibrator();
        }
        return G.sLinearVibrator;
    }

    public boolean isVibrateAvaliable() {
        return mbVibrateInterfaceAvalible && G.sVibrationOpen;
    }

    public boolean vibrateForDragStart() {
        // Starts true so the fallbacks report success: when linear vibration is unavailable or its
        // setting is off, the long-press vibration runs and true is returned; only a failed
        // vibrate call gives false.
        boolean result = true;

        if (isVibrateAvaliable()) {
            if (NavilSettings.getBoolean("cfg_linear_vibrate_for_drag_start")) {
                result = vibrate(mDataForDragStart);
            } else {
                Utilities.vibratorForLongPress(true);
            }
        } else {
            Utilities.vibratorForLongPress(true);
        }

        return result;
    }

    public boolean vibrateForDragDrop() {
        // These events have no fallback vibration and return false whenever the pattern is not
        // played.
        boolean result = false;

        if (isVibrateAvaliable()
                && NavilSettings.getBoolean("cfg_linear_vibrate_for_drag_drop")) {
            result = vibrate(mDataForDragDrop);
        }

        return result;
    }

    public boolean vibrateForRecycling() {
        boolean result = false;

        if (isVibrateAvaliable()
                && NavilSettings.getBoolean("cfg_linear_vibrate_for_recycling")) {
            result = vibrate(mDataForRecycling);
        }

        return result;
    }

    public boolean vibrateForUninstall() {
        boolean result = false;

        if (isVibrateAvaliable()
                && NavilSettings.getBoolean("cfg_linear_vibrate_for_uninstall")) {
            result = vibrate(mDataForUninstalling);
        }

        return result;
    }

    public boolean vibrateForScreenChange() {
        boolean result = false;

        if (isVibrateAvaliable()
                && NavilSettings.getBoolean("cfg_linear_vibrate_for_screen_change")) {
            result = vibrate(mDataForScreenChange);
        }

        return result;
    }

    public boolean vibrateForDragging(int drawSpeed) {
        boolean result = false;

        // Availability is not checked here; when a buffer is found, vibrate checks it and returns
        // false if vibration is off, with the buffer zeroed and restored around the call.
        if (NavilSettings.getBoolean("cfg_linear_vibrate_for_dragging")) {
            Debug.asserts(drawSpeed >= 0 && drawSpeed <= 255);
            byte[] buffer = getBufferMatch(drawSpeed);

            if (buffer != null && buffer.length > 0) {
                // The first byte holds the speed threshold; zero it while vibrating.
                byte backspeed = buffer[0];
                buffer[0] = 0;
                result = vibrate(buffer);
                // The buffer is the list's own array, so the threshold must be put back or
                // getBufferMatch would read 0 for it next time.
                buffer[0] = backspeed;
            }
        }

        return result;
    }

    private boolean vibrate(byte[] data) {
        boolean result = true;

        // vibrateEx is looked up again on each call; any exception, from the lookup or from the
        // invoked method, is printed and makes the result false.
        if (data != null && isVibrateAvaliable()) {
            try {
                Method vibrateMethod = Vibrator.class.getMethod("vibrateEx",
                        new Class<?>[] {
                            byte[].class
                        });
                vibrateMethod.invoke(mVibrator, data);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    private boolean isVibrateInterfaceAvaliable() {
        boolean result = false;

        // Probes only when G.sSystemLinearVibrator is true; getMethod throws rather than returning
        // null, so any successful lookup gives true.
        if (G.sSystemLinearVibrator) {
            try {
                Method vibrateMethod = Vibrator.class.getMethod("vibrateEx",
                        new Class<?>[] {
                            byte[].class
                        });
                if (vibrateMethod != null) {
                    result = true;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private byte[] readHapticFile(String fileName) {
        byte[] data = readHapticFileFromSdCard(fileName);

        // Assets are tried only when the external read returns null, meaning the file is absent,
        // cannot be opened or failed mid-read; an external file with no numbers gives an empty
        // array and is used as is.
        if (data == null) {
            data = readHapticFileFromAssets(fileName);
        }

        return data;
    }

    private byte[] readHapticFile(BufferedReader reader) {
        byte[] data = null;
        try {
            ArrayList<Integer> codeArray = new ArrayList<Integer>();
            String lineString = "";
            while (true) {
                lineString = reader.readLine();
                if (lineString == null) {
                    break;
                }

                // Commas become spaces and the line is split on single spaces, with the empty
                // tokens from repeated separators skipped; for example "10, 255,-3" yields 10, 255
                // and -3. Line breaks carry no meaning here, as every line feeds the same array.
                lineString = lineString.replace(',', ' ');
                String[] substring = lineString.split(" ");
                for (String subString : substring) {
                    if (subString.isEmpty()) {
                        continue;
                    }

                    // A token that is not a decimal integer makes parseInt throw
                    // NumberFormatException, which this method does not catch.
                    int code = Integer.parseInt(subString.toString());
                    Debug.asserts(code >= -128 && code <= 255);
                    codeArray.add(new Integer(code));
                }
            }

            data = new byte[codeArray.size()];
            convertIntergeArrayToByteArray(codeArray, data);
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    private byte[] readHapticFileFromSdCard(String fileName) {
        String filePath = Environment.getExternalStorageDirectory() + "/" + fileName;
        File file = new File(filePath);
        byte[] data = null;

        // A missing file or one that cannot be opened leaves data null; the reader is closed in
        // finally whenever it was opened.
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                data = readHapticFile(reader);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return data;
    }

    private byte[] readHapticFileFromAssets(String fileName) {
        byte[] data = null;

        BufferedReader reader = null;

        try {
            // A missing asset makes open throw IOException, so this returns null just as for a
            // read error.
            reader = new BufferedReader(new InputStreamReader(G.sNavilActivity
                    .getAssets().open(fileName)));
            data = readHapticFile(reader);
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    // Each non-empty line of the file becomes one buffer.
    private void readVarySpeedFile(BufferedReader reader, ArrayList<byte[]> varySpeedBuffer) {
        byte[] data = null;

        try {
            ArrayList<Integer> codeArray = new ArrayList<Integer>();
            String lineString = "";
            while (true) {
                lineString = reader.readLine();
                if (lineString == null) {
                    break;
                }

                lineString = lineString.replace(',', ' ');
                String[] substring = lineString.split(" ");
                for (String subString : substring) {
                    if (subString.isEmpty()) {
                        continue;
                    }

                    int code = Integer.parseInt(subString.toString());
                    Debug.asserts(code >= -128 && code <= 255);
                    codeArray.add(new Integer(code));
                }

                // Each line's values become one buffer and the list is cleared, so values never
                // carry across lines; blank lines add nothing.
                if (codeArray.size() > 0) {
                    data = new byte[codeArray.size()];
                    convertIntergeArrayToByteArray(codeArray, data);
                    varySpeedBuffer.add(data);
                    codeArray.clear();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean readVarySpeedFileFromSdCard(String fileName,
            ArrayList<byte[]> varySpeedBuffer) {
        String filePath = Environment.getExternalStorageDirectory() + "/" + fileName;
        // Cleared before the existence check, so a missing external file leaves the list empty.
        varySpeedBuffer.clear();

        boolean result = false;
        File file = new File(filePath);

        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                readVarySpeedFile(reader, varySpeedBuffer);
                // True as soon as the file opened, even if it held no numbers, so an empty
                // external file keeps the asset copy from being read.
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    private void readVarySpeedFileFromAssets(String fileName, ArrayList<byte[]> varySpeedBuffer) {
        varySpeedBuffer.clear();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(G.sNavilActivity
                    .getAssets().open(fileName)));
            readVarySpeedFile(reader, varySpeedBuffer);
        } catch (IOException e) {
            // After a missing asset or read error the list is empty or holds only the lines parsed
            // before the error.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void readVarySpeedFile(String fileName, ArrayList<byte[]> varySpeedBuffer) {
        if (readVarySpeedFileFromSdCard(fileName, varySpeedBuffer) == false) {
            readVarySpeedFileFromAssets(fileName, varySpeedBuffer);
        }
    }

    private void convertIntergeArrayToByteArray(ArrayList<Integer> codeArray, byte[] data) {
        int count = codeArray.size();
        for (int i = 0; i < count; i++) {
            // byteValue keeps the low eight bits: 255 becomes -1 and -3 stays -3. The array must
            // be at least as long as the list.
            data[i] = codeArray.get(i).byteValue();
        }
    }

    // Picks the buffer whose first byte (speed threshold) range contains the speed.
    private byte[] getBufferMatch(int drawSpeed) {
        byte[] buffer = null;

        ArrayList<byte[]> varyDataForDragging = mVaryDataForDragging;

        int count = varyDataForDragging.size();
        // An empty list, as when vibrateEx is missing, gives null and vibrateForDragging plays
        // nothing.
        if (count <= 0) {
            buffer = null;
        } else {
            // With thresholds 10, 50 and 120, speed 5 and speed 30 both get buffer 0, speed 80
            // falls in [50, 120) and gets buffer 1, and speed 200 matches no range and gets the
            // last buffer.
            byte bufferStart = varyDataForDragging.get(0)[0];
            if (drawSpeed < bufferStart) {
                buffer = varyDataForDragging.get(0);
            } else {
                byte bufferEnd = 0;
                // Each pass uses the next buffer's threshold as the exclusive upper bound, then
                // raises the lower bound; the last buffer has no upper bound and is reached only
                // through the fallback below.
                for (int j = 0; j < count - 1; j++) {
                    bufferEnd = varyDataForDragging.get(j + 1)[0];
                    if (drawSpeed >= bufferStart && drawSpeed < bufferEnd) {
                        buffer = varyDataForDragging.get(j);
                        break;
                    }

                    bufferStart = bufferEnd;
                }

                if (buffer == null) {
                    buffer = varyDataForDragging.get(count - 1);
                }
            }
        }

        return buffer;
    }
}
