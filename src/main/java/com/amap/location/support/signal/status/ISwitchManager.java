package com.amap.location.support.signal.status;

/**
 * Reports system switches and permission state, and keeps a list of listeners that are told when
 * those switches change.
 */
public interface ISwitchManager {

    /**
     * 检查系统设置已经打开??
     *
     * @return true : 已经打开??
     */
    boolean isLocationOn();

    /**
     * 检查是否打开飞行模式
     *
     * @return true : 已经打开飞行模式
     */
    boolean isAirplaneModeOn();

    /**
     * 检查屏幕是否打开
     *
     * @return true: 屏幕已点亮
     */
    boolean isScreenOn();

    /**
     * 添加状态监听
     *
     * @param listener: 状态监听器
     */
    void addStatusListener(StatusChangeListener listener);

    /**
     * 移除状态监听
     *
     * @param listener: 状态监听器
     */
    void removeStatusListener(StatusChangeListener listener);

    /**
     * 是否已经授权 ACCESS_FINE_LOCATION 权限
     */
    boolean isLocationFinePermissionAllowed();

    /**
     * 是否已经授权 ACCESS_COARSE_LOCATION 权限
     */
    boolean isLocationCoarsePermissionAllowed();
}
