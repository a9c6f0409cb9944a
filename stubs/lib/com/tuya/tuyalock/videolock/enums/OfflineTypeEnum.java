// Stands in for the Tuya lock SDK's kind of offline temporary password.
package com.tuya.tuyalock.videolock.enums;

public enum OfflineTypeEnum {
    MULTIPLE, SINGLE
}
