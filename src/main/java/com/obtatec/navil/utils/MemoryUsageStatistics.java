/*
 * Each add or sub call changes one of two long byte totals under the instance lock and hands the
 * caller's key to the stack hooks. A TimerTask, when run on its timer thread, only posts message 1
 * to a Handler bound to the main looper of G.sNavilApp, so the report is built on the main thread.
 * The report formats both totals with convert after the time from getCurrTime, then logs each
 * stackMap entry in insertion order through Logit.d.
 */
package com.obtatec.navil.utils;

import android.os.Handler;
import android.os.Message;

import com.obtatec.navil.G;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps running totals of CPU and GL memory sizes that callers report. The single instance lives
 * in G.sMemUsageStatictics, and getInstance is synchronized on the class.
 */
public class MemoryUsageStatistics {
    private static final String TAG = "MemoryUsageStatictics";
    
    private static long INTERVAL_TIME = 10 * 1000;
    
    private Timer mTimer;
    
    private long mCpuUsage;
    private long mGlUsage;

    private LinkedHashMap<Integer, String> stackMap;

    private MemoryUsageStatistics() {
        mTimer = new Timer();
        mCpuUsage = 0;
        mGlUsage = 0;
    }
    
    public static synchronized MemoryUsageStatistics getInstance() {
        if (G.sMemUsageStatictics == null) {
            G.sMemUsageStatictics = new MemoryUsageStatistics();
        }
        
        return G.sMemUsageStatictics;
    }

    private static String getStackMsg() {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element.toString() + "\n");
        }
        return sb.toString();
    }

    /**
     * Built by a field initializer, which runs in the constructor, so G.sNavilApp must be set
     * before the first getInstance call.
     */
    private Handler mHandler = new Handler(G.sNavilApp.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                Logit.d(TAG, getCurrTime() + "\nmCpuUsage = " + convert(mCpuUsage)
                        + ", mGlUsage = " + convert(mGlUsage));
                // LinkedHashMap iterates in insertion order, so entries come out in the order they
                // were put in.
                Iterator<Integer> stackETS = stackMap.keySet().iterator();
                Integer key;
                while(stackETS.hasNext()) {
                    key = stackETS.next();
                    Logit.d(TAG, "hashcode = " + key + "\n" + "stackInfo: "
                     + stackMap.get(key));
                    Logit.d(TAG, "*****************************************************\n");
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    private TimerTask mTask = new TimerTask() {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
        }
    };

    public void saveStackInfo(int key, long size) {
    }

    public void removeStackInfo(int key) {
    }

    /**
     * Synchronized with the other add and sub methods so concurrent reports never lose an update;
     * subtracting more than was added drives a total negative.
     */
    public synchronized void addCpuUsageSize(int key, long size) {
        mCpuUsage += size;
        saveStackInfo(key, size);
    }

    public synchronized void addGlUsageSize(int key, long size) {
        mGlUsage += size;
        saveStackInfo(key, size);
    }

    public synchronized void subCpuUsageSize(int key, long size) {
        mCpuUsage -= size;
        removeStackInfo(key);
    }

    public synchronized void subGlUsageSize(int key, long size) {
        mGlUsage -= size;
        removeStackInfo(key);
    }

    public synchronized void dumpClearHistory() {
    }

    // Rounds to two decimal places.
    static double convert(double valueArg) {
        // For example 2.5678 becomes 256.78, rounds to 257 and returns 2.57.
        long value = Math.round(valueArg * 100);
        return value / 100.0;
    }

    private String convert(long size) {
        Double usageNum = 0.00;
        String usageString;

        // Uses the largest unit of G, M or K, all powers of 1024, whose integer quotient is at
        // least 1: 1572864 gives 1 at the M step and prints as "1.5M", 500 prints as "500B", and a
        // negative size fails every test and prints in bytes.
        if (size / (1024 * 1024 * 1024) >= 1) {
            usageNum = convert(1.0 * size / (1024 * 1024 * 1024));
            usageString = usageNum + "G";
        } else if (size / (1024 * 1024) >= 1) {
            usageNum = convert(1.0 * size / (1024 * 1024));
            usageString = usageNum + "M";
        } else if (size / (1024) >= 1) {
            usageNum = convert(1.0 * size / (1024));
            usageString = usageNum + "K";
        } else {
            usageString = size + "B";
        }

        return usageString;
    }

    private String getCurrTime() {
        // A new formatter per call, using the default locale and time zone; the trailing space
        // separates the time from the text after it.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss ");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        return time;
    }

    public synchronized void dump() {
    }
}
