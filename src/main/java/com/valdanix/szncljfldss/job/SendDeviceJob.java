/*
 * Runs one device-data sync pass at second zero of every minute by calling
 * HandleDataService.handleDevice. A ParseException from that pass propagates to the scheduler.
 */
package com.valdanix.szncljfldss.job;

import com.valdanix.szncljfldss.service.HandleDataService;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SendDeviceJob {
    @Autowired
    HandleDataService handleDataService;

    @Scheduled(cron = "0 0/1 * * * ? ")
    public void deviceInforHistory() throws ParseException {
        handleDataService.handleDevice();
    }
}
