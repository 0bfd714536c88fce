/*
 * Application subclass that holds process-wide state: Bluetooth service and characteristic UUIDs,
 * connection-state codes, preference keys, tab tags, the current user, screen metrics and a URL
 * list. getGlobal hands out the single instance by casting the application context. onCreate must
 * run before getDateTime, getScale or any read of urls and sizeFactory, because it creates the
 * date format, fills SizeFactory from the display metrics and loads the URL list from assets. The
 * user, help index and history item time are plain fields: they stay at their defaults until their
 * setters are called.
 */
package com.dranolia.healthbracelets.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import com.dranolia.acode.ALog;
import com.dranolia.acode.StringUtils;
import com.dranolia.healthbracelets.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Global extends Application {

    public static final String MAIN = "main" ;

    public static Global mGlobal = null;

    // UUIDs for the bracelet service and its characteristics
    public static final UUID UUID_BRACELET = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_INFOSET = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_HISTORY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_TIMESET = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_STEPUPLOAD = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_SERINOSET = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_HISENABLE = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");

    // The standard client characteristic configuration descriptor, which turns notifications on
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String TAG = "Global";

    public static String ACTION_LOGIN = "android.intent.action.healthbracelet.LOGIN";

    public static String ACTION_SYNCSERVICE = "android.intent.action.healthbracelet.SYNCSERVICE";

    public static final String PRE_KEY_SYNCTIME = "sync_time";
    public static final String PRE_KEY_SYNCBT = "sync_bt";
    public static final String PRE_KEY_SYNCDATA = "sync_data" ;

    public static String DEVICE_LABEL = "SM-V5";

    /**
     * Caches the instance on first call. The cast throws ClassCastException unless this class is
     * the application class, so every later call returns the same object.
     */
    public static Global getGlobal(Context cxt) {
        if (mGlobal == null) {
            mGlobal = (Global) cxt.getApplicationContext();
        }
        return mGlobal;
    }

    public static final int CONNECTION_STATE_DISCONNECTED = 0;// 断开连接状态
    public static final int CONNECTION_STATE_CONNECTING = 1;// 正在连接
    public static final int CONNECTION_STATE_CONNECTED = 2;// 连接状态
    public static final int CONNECTION_STATE_SCANING = 3;//扫描状态
    public static final int CONNECTION_STATE_CLOSED = 4;//连接关闭
    public static final int CONNECTION_STATE_CONNECTEINGBT = 5;
    public static final int CONNECTION_STATE_CONNECTEDBT = 6;  // 蓝牙连接被打开

    /**
     * Indexed by the CONNECTION_STATE_ values, so STATE_STR[2] is "CONNECTION_STATE_CONNECTED". A
     * new state must be appended here at the same position as its code.
     */
    public static String[] STATE_STR = new String[]{
            "CONNECTION_STATE_DISCONNECTED",
            "CONNECTION_STATE_CONNECTING",
            "CONNECTION_STATE_CONNECTED",
            "CONNECTION_STATE_SCANING",
            "CONNECTION_STATE_CLOSED",
            "CONNECTION_STATE_CONNECTEINGBT",
            "CONNECTION_STATE_CONNECTEDBT",
    };

    /**
     * Null until updateUser is called; getCurrentUser returns it.
     */
    User mUser;

    public static final String SHARED_FILE = "/mnt/sdcard/HealthBracelets/shared.png";
    public static final class Settings {
        public static final String MAIN = "main" ;
        public static final String PERSONALINFO = "personalInfo";
        public static final String LANGUAGE = "language";
        public static final String DAYMODE = "dayMode";
        public static final String STEPTARGET = "stepTarget";
        public static final String ABOUT = "about";
    }

    public static final class History {
        public static final String MAIN = "main";
        public static final String REPORT = "report";
        public static final String ITEM = "item";
    }

    public static final class Healthy {
        public static final String MAIN = "main";
        public static final String HELP = "help";
    }

    /**
     * Null until onCreate sets it, so getDateTime only works after application start.
     */
    SimpleDateFormat format = null;
    String time = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // mkdirs also creates any missing parent folders of the database directory.
        File f = new File("/mnt/sdcard/HealthBracelets/database");
        if (!f.exists()) {
            f.mkdirs();
        }
        format = StringUtils.getSimpleDateFormat(getString(R.string.date_format));
        sizeFactory = new SizeFactory();
        DisplayMetrics dis = getResources().getDisplayMetrics();
        // Screen size goes into static fields of SizeFactory, but scale goes into the shared
        // sizeFactory instance, which getScale reads.
        SizeFactory.screenWidth = dis.widthPixels;
        SizeFactory.screenHeight = dis.heightPixels;
        sizeFactory.scale = dis.density;
        urls = getUrlFromAsset( this);
    }

    public static SizeFactory sizeFactory = null;

    /**
     * The screen size is static and readable without an instance. scale starts at 1 and holds the
     * display density after onCreate.
     */
    public static class SizeFactory {
        public static int screenWidth;
        public static int screenHeight;
        float scale = 1f;
    }

    public float getScale() {
        return sizeFactory.scale;
    }

    public String getDateTime() {
        return format.format(new Date());
    }

    public void updateUser(User user) {
        mUser = user;
    }

    public User getCurrentUser() {
        return mUser;
    }

    /**
     * getYear counts from 1900 and getMonth from zero, hence the corrections. Parts are not
     * zero-padded: the third month's fifth day at hour 9 gives "<year>-3-5 9", which is the "date
     * space hour" shape that StateRecorder parses.
     */
    public static String getCurrentTime() {
        Date d = new Date();
        int yyyy = d.getYear() + 1900;
        int MM = d.getMonth() + 1;
        int dd = d.getDate();
        int hh = d.getHours();
        return yyyy + "-" + MM + "-" + dd + " " + hh;
    }

    public static String getCurrentYMD() {
        Date d = new Date();
        int yyyy = d.getYear() + 1900;
        int MM = d.getMonth() + 1;
        int dd = d.getDate();
        return yyyy + "-" + MM + "-" + dd;
    }

    /**
     * A single shared slot, so a later call overwrites the earlier value. It is null until first
     * set.
     */
    public void setHistoryActivityItemTime(String time) {
        this.time = time;

    }

    public String getHistoryActivityItemTime() {
        return time;
    }

    public static String[] urls = null;

    /**
     * Reads the "urls" asset in 1024-byte chunks and splits the text into lines. A missing asset
     * is caught and leaves the builder empty, and "".split gives one element, so the check below
     * falls back to the defUrls resource. That fallback also applies to any asset with fewer than
     * two lines.
     */
    String[] getUrlFromAsset(Context cxt) {
        StringBuilder sb = new StringBuilder();
        AssetManager assets = cxt.getAssets();
        String[] result = null ;
        try {
            InputStream is = assets.open("urls");
            byte[] cache = new byte[1024];
            int readed = 0;
            while ((readed = is.read(cache)) > -1) {
                sb.append(new String(cache, 0, readed));
            }
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        result = sb.toString().split("\n");
        if( result == null || result.length < 2 ){
            result = cxt.getResources().getStringArray(R.array.defUrls);
        }
        ALog.logArray("Global", result);
        return result;
    }

    /**
     * Day of the month, 1 to 31.
     */
    public static int getDate(){
        return new Date().getDate();
    }

    int helpIdx = 0 ;
    public void setHelpIdx(int idx){
        helpIdx = idx ;
    }

    public int getHelpIdx(){
        return helpIdx ;
    }
}
