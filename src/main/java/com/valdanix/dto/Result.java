package com.valdanix.dto;

import lombok.Data;

/**
 * The DSS's answer: rc 0 means the batch was accepted, otherwise err says why not.
 */
@Data
public class Result {
    private int rc;
    private String err;
}
