/*
 * Sends an object as a JSON POST body through one shared RestTemplate and turns the text reply
 * into a Result.
 */
package com.valdanix.device.util.rest;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtils {
    private static final RestTemplate restTemplate = new RestTemplate();

    /**
     * POSTs the body as JSON to url and reads the answer as a Result.
     */
    public static Result postToAcs(String url, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Both directions go through fastjson: the body is serialized to a string before sending,
        // and the reply is read as plain text and parsed here.
        String answer = restTemplate.postForObject(url, new HttpEntity<>(JSON.toJSONString(body), headers), String.class);
        return JSON.parseObject(answer, Result.class);
    }
}
