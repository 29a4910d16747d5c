/*
 * Login states as plain constants in declaration order; the enum holds no transition logic.
 */
package com.selrilin.sdk.entity;

/**
 * 登录状态
 */
public enum EnumLoginStatus {
    STATE_NONE, STATE_LOGINING, STATE_LOGINED, STATE_STANDBY
}
