/*
 * Record of one hour's step, calorie and sleep counts, stamped with a time string of the form
 * "year-month-day hour". The year, month and date getters split that string, so time must be set
 * before they are called. copyFromSource clones the counts into a new record for another hour of
 * the same day, and reset clears the counts but keeps time and hour.
 */
package com.dranolia.healthbracelets.utils;

import com.dranolia.acode.ALog;

public class StateRecorder {

    static final String TAG = "StateRecorder";
    int stepCount;

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    String time;

    public int getSportInSleep() {
        return sportInSleep;
    }

    public void setSportInSleep(int sportInSleep) {
        this.sportInSleep = sportInSleep;
    }

    public int getShallowSleep() {
        return shallowSleep;
    }

    public void setShallowSleep(int shallowSleep) {
        this.shallowSleep = shallowSleep;
    }

    public int getDeepSleep() {
        return deepSleep;
    }

    public void setDeepSleep(int deepSleep) {
        this.deepSleep = deepSleep;
    }

    /**
     * Returns the text before the first "-". A null time throws here.
     */
    public String getYear(){
        return time.split("-")[0];
    }

    public String getMonth(){
        return time.split("-")[1] ;
    }

    /**
     * For "<year>-3-5 9" the third segment is "5 9" and the result is "5". Without a space,
     * indexOf returns -1 and substring throws.
     */
    public String getDate(){
        String[] strs = time.split("-") ;
        return strs[2].substring(0, strs[2].indexOf(" "));
    }

    /**
     * Clears only the counts: time and hour are kept.
     */
    public void reset(){
        stepCount = 0;
        calorie = 0 ;
        sportInSleep = 0 ;
        shallowSleep = 0 ;
        deepSleep = 0 ;
    }

    /**
     * Keeps the date part of the source time, including its space, and appends the new hour, so
     * "<year>-3-5 9" with hour 14 becomes "<year>-3-5 14". If the time has no space, indexOf+1 is
     * 0 and the time becomes just "14".
     */
    public static StateRecorder copyFromSource (StateRecorder rec, int hour){
        StateRecorder result = new StateRecorder();
        result.calorie = rec.getCalorie();
        result.deepSleep = rec.getDeepSleep();
        result.hour = hour;
        result.shallowSleep = rec.getShallowSleep();
        result.sportInSleep = rec.getSportInSleep();
        result.stepCount = rec.getStepCount();
        ALog.alog(TAG, "copyFromSource _ = rec.getTime()" + rec.getTime());
        result.time = rec.getTime().substring(0, rec.getTime().indexOf(" ")+1) + hour;
        return result ;
    }

    int calorie;

    int sportInSleep;

    int shallowSleep;

    int deepSleep;

    int hour;

}
