/*
 * Translates between bracelet byte packets and the int rows the rest of the program stores.
 * Multi-byte numbers are little-endian and read unsigned through byte2int; hours, minutes and
 * dates are read as signed bytes. analysisStepData handles live packets and analysisHistoryData
 * history packets, whose fields sit one index lower. Both route to step or sleep decoders that
 * fill the packet hour's row in a caller-owned table, push it to ISyncService.onReceive and write
 * it through DatabaseHelper. getPersionalInfo and analysisPersonalInfo encode and decode the
 * profile block.
 */
package com.dranolia.healthbracelets.utils;

import android.os.RemoteException;

import com.dranolia.acode.ALog;

import java.util.Date;

public class DataFactory {
    
    /**
     * HEXX2 = 256 scales the second byte of a little-endian value and HEXX4 = 65536 the third.
     */
    public final static int HEX = 16;
    public final static int HEXX2 = HEX * HEX;
    public final static int HEXX4 = HEX * HEX * HEX * HEX;
    
    public static final int MODE_SPORT = 1;
    public static final int MODE_SLEEP = 2;
    
    /**
     * 获取DateTime字节数组
     */
    public static byte[] getDateTime() {
        // Layout: year low byte, year high byte, month 1–12, day, hour, minute, second, taken from
        // the device clock through the deprecated Date getters.
        byte[] b = new byte[7];
        Date d = new Date();

        int year = d.getYear() + 1900;

        // Wrapping into −128..127 yields the same bit pattern the byte cast alone would; b[1]
        // holds the year divided by 256.
        int y1 = year % 256;
        if (y1 > 127)
        {
            y1 -= 256;
        }
        b[0] = (byte) y1;
        b[1] = (byte) (year/256);
        b[2] = (byte) (d.getMonth()+1);
        b[3] = (byte) d.getDate();
        b[4] = (byte) d.getHours();
        b[5] = (byte) d.getMinutes();
        b[6] = (byte) d.getSeconds();

        ALog.logBytes("getDateTime", b);
        return b;
    }

    public static void analysisPersonalInfo(byte[] data, User user)
    {
        // Sex and age are read as signed bytes, weight from bytes 2–3, step length and height as
        // single unsigned bytes, and the target from bytes 6–8, so data needs at least 9 bytes.
        user.setSex(data[0]);
        user.setAge(data[1]);
        int weight = byte2int(data[3]) * HEXX2 + byte2int(data[2]);
        user.setWeight(weight);
        user.setStepLength(byte2int(data[4]));
        user.setHeight(byte2int(data[5]));
        int target = byte2int(data[6]) + byte2int(data[7]) * HEXX2 + byte2int(data[8]) * HEXX4 ;
        user.setTarget(target);
    }
    
    public static byte[] getPersionalInfo(User user)
    {
        if(user == null)
        {
            return null;
        }
        // Bytes 9 to 15 stay zero. Weight 700 becomes 188 and 2, stored as −68 and 2; target 10000
        // becomes 16, 39, 0, since 39×256 + 16 = 10000.
        byte data[] = new byte[16];
        data[0] = (byte) user.getSex();
        data[1] = (byte) user.getAge();
        data[2] = int2byte(user.getWeight() % HEXX2);
        data[3] = int2byte(user.getWeight() / HEXX2);
        data[4] =  int2byte(user.getStepLength());
        data[5] =  int2byte(user.getHeight());

        int target = user.getTarget();
        data[6] = int2byte(target % (HEX * HEX));
        data[7] = int2byte(target % HEXX4 / HEXX2);
        data[8] = int2byte(target / HEXX4);
        return data;
    }
    
    /**
     * Hour of the previous accepted history sleep packet, shared by all callers as a static; a
     * change of hour forces a database write in getHisSleepStatus.
     */
    public static int lastHisHour = 0;
    public static void analysisHistoryData(byte[] b, int recorder_step[][], int recorder_sleep[][], DatabaseHelper db, ISyncService service) {
        
        // Read signed; only MODE_SPORT and MODE_SLEEP lead anywhere, so a packet with another mode
        // changes nothing.
        int mode = b[13];
        if(mode == MODE_SPORT)
        {
            getHisStepStatus(b, recorder_step, service, db);
        }
        if(mode == MODE_SLEEP)
        {
            getHisSleepStatus(b, recorder_sleep, service, db);
        }
    }
    
    public static void analysisStepData(byte[] b, int recorder_step[][], int recorder_sleep[][], DatabaseHelper db, ISyncService service) {
        
        // Live packets carry the mode at index 14, one later than history packets.
        int mode = b[14];
        if(mode == MODE_SPORT)
        {
            getStepStatus(b, recorder_step, service, db);
        }
        if(mode == MODE_SLEEP)
        {
            getSleepStatus(b, recorder_sleep, service, db);
        }
    }
    
    public static void getSleepStatus(byte[] b, int recorder[][], ISyncService service, DatabaseHelper db) {
        // Hours outside the table, including negative values from bytes above 127, are dropped
        // before any row is touched.
        int h = b[7];
        if (h < 0 || h >= recorder.length) {
            return;
        }
        int m = b[8];
        int state = b[9];
        int mode = b[14];
        int year = b[10] + 2000;
        int month = b[11];
        int day = b[12];

        // each value: low nibble is the "ten" count, high nibble plus next byte * 16 is the total
        int dataS1 = byte2int(b[1]);
        int sport_H = dataS1 / HEX;
        int sport_L = dataS1 % HEX;
        dataS1 = byte2int(b[2]);
        int sport_ten = sport_L;
        int sport_all = sport_H + dataS1 * HEX;
       
        dataS1 = byte2int(b[3]);
        int shallow_H = dataS1 / HEX;
        int shallow_L = dataS1 % HEX;
        dataS1 = byte2int(b[4]);
        int shallow_ten = shallow_L;
        int shallow_all = shallow_H + dataS1 * HEX;
        dataS1 = byte2int(b[5]);
        int deep_H = dataS1 / HEX;
        int deep_L = dataS1 % HEX;
        dataS1 = byte2int(b[6]);
        int deep_ten = deep_L;
        int deep_all = deep_H + dataS1 * HEX;// 深睡时间
        
        // For h = 24 the previous minute is read from row 0 while the new values go to row 24.
        int hour = h == 24? 0 : h;
        int lastMin = recorder[hour][7];

        // Sleep row layout used by DatabaseHelper.insertOrUpdateSleep: [9..11] date, [6] hour,
        // [8] state. [12] holds the mode, which the data callbacks tell step and sleep rows by.
        // The row needs at least 13 columns.
        recorder[h][0] = sport_ten;
        recorder[h][1] = sport_all;
        recorder[h][2] = shallow_ten;
        recorder[h][3] = shallow_all;
        recorder[h][4] = deep_ten;
        recorder[h][5] = deep_all;
        recorder[h][6] = h;
        recorder[h][7] = m;
        recorder[h][8] = state;
        recorder[h][9] = year;
        recorder[h][10] = month;
        recorder[h][11] = day;
        recorder[h][12] = mode;
        
        ALog.alog("getSleepStatus",  "("+sport_ten+", " + sport_all + ")(" + shallow_ten+", " + shallow_all + ")(" + deep_ten+", " + deep_all + ")");
        
        // onReceive gets every packet. The row is stored, and notifyDate called, only when the
        // minute differs from the one held in that row before, so repeats of a minute reach
        // listeners but not the database. A RemoteException from onReceive skips the store.
        try {
            service.onReceive(recorder[h], 0);
            
            // 切换时存档数据
            if(lastMin != m)
            {
                service.notifyDate(day);
                insertOrUpdateSleep(recorder[h], db, service);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
    }
    
    public static void getStepStatus(byte[] data, int recorder[][], ISyncService service, DatabaseHelper db)
    {
        // Three-byte step count: bytes 16, 39, 0 give 16 + 39×256 = 10000. Calorie and sport time
        // are two bytes each.
        int count = byte2int(data[1]) + byte2int(data[2]) * HEX * HEX + byte2int(data[3]) * HEX * HEX * HEX * HEX;
        int calorie = byte2int(data[4]) + byte2int(data[5]) * HEX * HEX;
        int sporttime = byte2int(data[6]) + byte2int(data[7]) * HEX * HEX;
        int h = data[8];
        if (h < 0 || h >= recorder.length) {
            return;
        }
        int m = data[9];
        int year = data[10] + 2000;
        int month = data[11];
        int day = data[12];
        int mode = data[14];
        
        int hour = h == 24? 0 : h;
        int lastMin = recorder[hour][4];

        // Row layout read by DatabaseHelper.insertOrUpdateStep: [0] count, [1] calorie, [3] hour,
        // [5..7] date, [8] mode; [2] sport time goes to listeners but is not stored, and [12]
        // repeats the mode as in the sleep row.
        recorder[h][0] = count;
        recorder[h][1] = calorie;
        recorder[h][2] = sporttime;
        recorder[h][3] = h;
        recorder[h][4] = m;
        recorder[h][5] = year;
        recorder[h][6] = month;
        recorder[h][7] = day;
        recorder[h][8] = mode;
        recorder[h][12] = mode;
        
        try {
            service.onReceive(recorder[h], 0);
            
            // 切换时存档数据
            if(lastMin != m)
            {
                service.notifyDate(day);
                insertOrUpdateStep(recorder[h], db, service);              
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Writes the row, then reports with onWroteToDB(0); a RemoteException from the report is
     * printed and the write stands.
     */
    public static void insertOrUpdateStep(int[] d, DatabaseHelper db, ISyncService service)
    {
        db.insertOrUpdateStep(d);
        try {
            service.onWroteToDB(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static void insertOrUpdateSleep(int[] d, DatabaseHelper db, ISyncService service)
    {
        db.insertOrUpdateSleep(d);
        try {
            service.onWroteToDB(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static void getHisStepStatus(byte[] data, int recorder[][], ISyncService service, DatabaseHelper db)
    {
        // Same fields as getStepStatus one byte earlier; column 12 keeps whatever it held.
        int count = byte2int(data[0]) + byte2int(data[1]) * HEX * HEX + byte2int(data[2]) * HEX * HEX * HEX * HEX;
        int calorie = byte2int(data[3]) + byte2int(data[4]) * HEX * HEX;
        int sporttime = byte2int(data[5]) + byte2int(data[6]) * HEX * HEX;
        int h = data[7];
        if (h < 0 || h >= recorder.length) {
            return;
        }
        int m = data[8];
        int year = data[9] + 2000;
        int month = data[10];
        int day = data[11];
        int mode = data[13];
        
        int hour = h == 24? 0 : h;
        int lastMin = recorder[hour][4];

        recorder[h][0] = count;
        recorder[h][1] = calorie;
        recorder[h][2] = sporttime;
        recorder[h][3] = h;
        recorder[h][4] = m;
        recorder[h][5] = year;
        recorder[h][6] = month;
        recorder[h][7] = day;
        recorder[h][8] = mode;

        // Only onReceive is inside this try, so the database write below still happens if it
        // throws, and notifyDate is not called for history rows.
        try {
            service.onReceive(recorder[h], 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 切换时存档数据
        if(lastMin != m)
        {
            insertOrUpdateStep(recorder[h], db, service);              
        }
        
    }
    
    public static void getHisSleepStatus(byte[] b, int recorder[][], ISyncService service, DatabaseHelper db) {

        int h = b[6];
        if (h < 0 || h >= recorder.length) {
            return;
        }
        int m = b[7];
        int state = b[13];
        int year = b[8] + 2000;
        int month = b[9];
        int day = b[10];

        // Same nibble scheme starting at b[0]: b[0] = 0x35 (53) and b[1] = 2 give sport_ten 5 and
        // sport_all 3 + 2×16 = 35.
        int dataS1 = byte2int(b[0]);
        int sport_ten_all = dataS1 / HEX;
        int sport_ten = dataS1 % HEX;
        dataS1 = byte2int(b[1]);

        int sport_all = sport_ten_all + dataS1 * HEX;
       
        dataS1 = byte2int(b[2]);
        int shallow_ten_all = dataS1 / HEX;
        int shallow_ten = dataS1 % HEX;
        dataS1 = byte2int(b[3]);
        int shallow_all = shallow_ten_all + dataS1 * HEX;
        dataS1 = byte2int(b[4]);
        int deep_ten_all = dataS1 / HEX;
        int deep_ten = dataS1 % HEX;
        dataS1 = byte2int(b[5]);
        int deep_all = deep_ten_all + dataS1 * HEX;
        
        int hour = h == 24? 0 : h;
        int lastMin = recorder[hour][7];

        recorder[h][0] = sport_ten;
        recorder[h][1] = sport_all;
        recorder[h][2] = shallow_ten;
        recorder[h][3] = shallow_all;
        recorder[h][4] = deep_ten;
        recorder[h][5] = deep_all;
        recorder[h][6] = h;
        recorder[h][7] = m;
        // The state byte (b[13]) fills both [8] and [12]; [8] is what gets stored.
        recorder[h][8] = state;
        recorder[h][9] = year;
        recorder[h][10] = month;
        recorder[h][11] = day;
        recorder[h][12] = state;
        
        ALog.alog("getSleepStatus",  "("+sport_ten+", " + sport_all + ")(" + shallow_ten+", " + shallow_all + ")(" + deep_ten+", " + deep_all + ")");
        
        // Unlike the live decoder, a new hour since the previous history packet also forces a
        // write even when the minute matches, and lastHisHour is updated after every accepted
        // packet.
        try {
            service.onReceive(recorder[h], 0);
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 切换时存档数据
        if(lastMin != m || lastHisHour != h)
        {
            insertOrUpdateSleep(recorder[h], db, service);              
        }
        
        lastHisHour = h;
    }
    
    public static void logHistory(byte[] b)
    {
        ALog.logBytes("HISTORY", b);
    }
    
    /**
     * Unsigned copy of a whole packet, e.g. −68 becomes 188.
     */
    static int[] verifyBytes(byte[] b)
    {
        int value[] = new int[b.length];
        for(int i=0;i<b.length;i++)
        {
            value[i] = byte2int(b[i]);
        }
        return value;
    }
    
    /**
     * Unsigned value 0..255 of a byte: −1 gives 255.
     */
    static int byte2int(byte b)
    {
        return b<0?b+256:b;
    }
    /**
     * Inverse for 0..255: 188 becomes −68; the byte cast keeps only the low 8 bits of anything
     * larger.
     */
    static byte int2byte(int i)
    {
        return (byte) (i>127?i-256:i);
    }
}
