package com.dranolia.healthbracelets.utils;

import com.dranolia.healthbracelets.utils.callback;

/** Binder interface of SyncService: connection control, syncs and callback registration. */
interface ISyncService {
    void updateState(int state);
    void addCallback(callback cb);
    void removeCallback(callback cb);
    boolean syncTime(in byte[] time);
    int getConnectionState();
    boolean updateUser();
    void connect();
    void close();
    void onReceive(in int[] data, int type);
    void onWroteToDB(int type);
    void enableHistoryNotify(boolean enable);
    void notifySyncTimeResult(boolean success);
    void notifySyncHistoryResult(boolean success);
    void notifyDate(int date);
}
