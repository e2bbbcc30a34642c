/*
 * Callback contract for device status changes: getAction returns an action code, and onChange
 * delivers one of the STATUS_ACTION codes below with a flag and two integer arguments.
 */
package com.amap.location.support.signal.status;

public interface StatusChangeListener {

    /**
     * Action codes run from 1 to 6, one per kind of change.
     */
    int STATUS_ACTION_LOCATION_MODE = 0x01;

    int STATUS_ACTION_AIRPLANE_MODE = 0x02;

    int STATUS_ACTION_NETWORK_CHANGE = 0x03;

    int STATUS_ACTION_WIFI_ENABLE = 0x04;

    int STATUS_ACTION_WIFI_CONNECTION = 0x05;

    int STATUS_ACTION_SCREEN_ONOFF = 0x06;

    /**
     * 状态变化的动??
     *
     * @return : 状态变化的动??
     */
    int getAction();

    /**
     * 状态变化回调
     *
     * @param action: 状态变化的动作
     */
    void onChange(int action, boolean state, int arg1, int arg2);
}
