package com.valdanix.szncljfldss;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Component scanning covers all of com.valdanix, so beans from the shared com.valdanix packages are
 * loaded too.
 */
@SpringBootApplication
@ComponentScan({"com.valdanix"})
@EnableScheduling
public class SzncljflDssApplication {

    public static void main(String[] args) {
        SpringApplication.run(SzncljflDssApplication.class, args);
    }

}
