/*
 * Carries one history row from the device platform, with every field kept as a string.
 */
package com.valdanix.szncljfldss.dto;

import lombok.Data;

/**
 * One history row of the device platform.
 */
@Data
public class DeviceInforHistoryDto {
    private String weightTime;
    private String deviceCode;
    private String districtId;
    private String streetId;
    private String input;
    private String output;
    private String temperature;
    private String height;
    private String deviceStatus;
    /**
     * The sync saves the last row's value as its cursor.
     */
    private String lastChangeTime;
}
