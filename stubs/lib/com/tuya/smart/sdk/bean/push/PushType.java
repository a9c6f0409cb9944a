// Stands in for the Tuya SDK's push message types.
package com.tuya.smart.sdk.bean.push;

public enum PushType {
    PUSH_FAMILY, PUSH_MARKETING, PUSH_NOTIFY
}
