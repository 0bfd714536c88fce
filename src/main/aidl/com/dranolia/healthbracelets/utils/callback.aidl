package com.dranolia.healthbracelets.utils;

/** What SyncService reports to its clients. */
interface callback {
    void onUpdateState(int state);
    void onReceiveData(in int[] data, int type);
    void onDBChanged(int type);
    void syncTimeResult(boolean result);
    void syncHistoryResult(boolean result);
}
