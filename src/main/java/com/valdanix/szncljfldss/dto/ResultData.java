package com.valdanix.szncljfldss.dto;

import lombok.Data;

/**
 * The device platform's answer; on success data holds {"rows": [...]}.
 */
@Data
public class ResultData {
    private Integer result;
    private String msg;
    private Object data;
}
