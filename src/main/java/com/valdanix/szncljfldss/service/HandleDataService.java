/*
 * Pulls device history rows from deviceUrl, starting from a cursor kept in the central cache under
 * "lastChangeTime". Each row is reshaped into a record, and the resulting array is posted to
 * dssUrl. The cursor moves to the last row's lastChangeTime only after the send succeeds, so a
 * failed pass repeats the same window on the next run. init must run first, because it builds the
 * RestTemplate and seeds the cursor that handleDevice reads.
 */
package com.valdanix.szncljfldss.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.device.util.rest.RestTemplateUtils;
import com.valdanix.dto.Result;
import com.valdanix.szncljfldss.dto.DeviceInforHistoryDto;
import com.valdanix.szncljfldss.dto.ResponseCode;
import com.valdanix.szncljfldss.dto.ResultData;
import com.valdanix.util.redis.ICentralCacheService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class HandleDataService {
    private static final Logger log = LoggerFactory.getLogger(HandleDataService.class);
    @Value("${szncljfl.deviceUrl}")
    private String deviceUrl;
    /**
     * Target endpoint that receives the reshaped records through RestTemplateUtils.postToAcs.
     */
    @Value("${szncljfl.dssUrl}")
    private String dssUrl;

    @Autowired
    private ICentralCacheService ccs;

    /**
     * Built in init rather than injected, so it exists only after the PostConstruct step has run.
     */
    private RestTemplate restTemplate;

    @PostConstruct
    public void init() {
        // Connect, pool-lease and socket-read limits are each 30000 ms, so one slow endpoint can
        // stall a pass for at most about 30 seconds per stage.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(30000).setConnectionRequestTimeout(30000)
                .setSocketTimeout(30000).build();
        CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(client));
        // Seeds the cursor only when the cache has none, so a restart resumes from the stored
        // value instead of the fixed start time.
        if (!ccs.containsKey("lastChangeTime")) {
            ccs.putObject("lastChangeTime", "2020-11-01 00:00:00");
        }
    }

    public void handleDevice() throws ParseException {
        log.info("begin get data url {} lastChangeTime: {}", deviceUrl, ccs.getObject("lastChangeTime", String.class));
        // Sends the current cursor and a row count of "100" as form fields and binds the response
        // straight to ResultData.
        ResultData resultData = post(deviceUrl, ccs.getObject("lastChangeTime", String.class), "100");
        String lastChangeTime = null;
        // Any result code other than SUCCESS skips processing and leaves the cursor untouched, so
        // the same window is requested again next minute.
        if (ResponseCode.SUCCESS.val().equals(resultData.getResult())) {
            JSONArray jsonArray = new JSONArray();
            // The data payload is converted to a JSONObject so its "rows" array can be re-parsed
            // into typed DTOs.
            JSONObject json = (JSONObject) JSON.toJSON(resultData.getData());
            JSONArray rows = json.getJSONArray("rows");
            List<DeviceInforHistoryDto> deviceInforHistoryDtos = JSON.parseArray(rows.toJSONString(), DeviceInforHistoryDto.class);
            for (DeviceInforHistoryDto deviceInforHistoryDto : deviceInforHistoryDtos) {
                jsonArray.add(structureDss(deviceInforHistoryDto));
                // Only the row equal to the final list element supplies the new cursor. With zero
                // rows it stays null, an empty array is still sent, and sendData keeps the stored
                // cursor.
                if (deviceInforHistoryDtos.get(deviceInforHistoryDtos.size() - 1).equals(deviceInforHistoryDto)) {
                    lastChangeTime = deviceInforHistoryDto.getLastChangeTime();
                }
            }
            log.info("begin send data url {} data {}", dssUrl, jsonArray.toJSONString());
            sendData(jsonArray, lastChangeTime);
        } else {
            log.error("get data error result{} message {}", resultData.getResult(), resultData.getMsg());
        }
    }

    private JSONObject structureDss(DeviceInforHistoryDto deviceInforHistoryDto) throws ParseException {
        JSONObject jsonObject = new JSONObject();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsed in the JVM default time zone into epoch milliseconds. An unparseable weightTime
        // throws and aborts the whole batch before anything is sent.
        Long datetime = sdf.parse(deviceInforHistoryDto.getWeightTime()).getTime();
        jsonObject.put("datetime", datetime);
        jsonObject.put("deviceCode", "JDLJW" + deviceInforHistoryDto.getDeviceCode());
        jsonObject.put("deviceType", "JDLJW");
        JSONObject factorValues = new JSONObject();
        // City code and dataType are fixed for every record, while both rubbish-type fields are
        // always sent empty.
        factorValues.put("JDLJW-city", "320500000000");
        factorValues.put("JDLJW-region", deviceInforHistoryDto.getDistrictId());
        factorValues.put("JDLJW-street", deviceInforHistoryDto.getStreetId());
        factorValues.put("JDLJW-dataType", "1");
        factorValues.put("JDLJW-rubbishTypeCode", "");
        factorValues.put("JDLJW-rubbishTypeCodeDetail", "");
        factorValues.put("JDLJW-inWeight", deviceInforHistoryDto.getInput());
        factorValues.put("JDLJW-outWeight", deviceInforHistoryDto.getOutput());
        factorValues.put("JDLJW-temp", deviceInforHistoryDto.getTemperature());
        factorValues.put("JDLJW-height", deviceInforHistoryDto.getHeight());
        factorValues.put("JDLJW-DeviceStatus", deviceInforHistoryDto.getDeviceStatus());
        jsonObject.put("factorValues", factorValues);
        return jsonObject;
    }

    public void sendData(JSONArray jsonArray, String lastChangeTime) {
        log.info("send data url {}", dssUrl);
        // A non-zero rc is logged and thrown, then caught below, so the cursor is not written and
        // the next run re-fetches the same rows.
        Result result = RestTemplateUtils.postToAcs(dssUrl, jsonArray);
        try {
            if (result.getRc() != 0) {
                log.error("send data error {}", result.getErr());
                throw new Exception(result.getErr());
            }
            // A batch with no rows has no new cursor: the stored one stays.
            if (lastChangeTime != null) {
                ccs.putObject("lastChangeTime", lastChangeTime);
            }
        } catch (Exception e) {
            log.error(e.toString());
        }
    }

    private ResultData post(String url, String lastChangeTime, String rows) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", MediaType.APPLICATION_JSON_VALUE);
        headers.add("Accept-Encoding", "gzip");
        headers.add("Content-Encoding", "UTF-8");
        // String values in a MultiValueMap make RestTemplate encode the body as a URL-encoded form
        // rather than JSON.
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("lastChangeTime", lastChangeTime);
        map.add("rows", rows);
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        return restTemplate.postForObject(url, request, ResultData.class);
    }
}
