/*
 * Names the numeric result code 0 as SUCCESS, read back through val().
 */
package com.valdanix.szncljfldss.dto;

public enum ResponseCode {
    SUCCESS(0);

    private final Integer val;

    ResponseCode(Integer val) {
        this.val = val;
    }

    public Integer val() {
        return val;
    }
}
