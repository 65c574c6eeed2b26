/*
 * Runs the device sync end to end against a real Redis and one embedded HTTP server that answers
 * as both the device platform and the DSS. The server records each request body under its path in
 * got and replies with the canned JSON that answers holds for that path. Each test primes answers,
 * triggers the job or HandleDataService, then checks the request sent, the batch the DSS received
 * and the lastChangeTime cursor.
 */
package com.valdanix.szncljfldss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpServer;
import com.valdanix.szncljfldss.job.SendDeviceJob;
import com.valdanix.szncljfldss.service.HandleDataService;
import com.valdanix.util.redis.ICentralCacheService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** A real Redis (database 1); a local server plays the device platform and the DSS. */
@SpringBootTest(properties = "spring.redis.database=1")
class SyncTest {
    static final String CURSOR = "2021-01-01 00:00:00";
    /**
     * The form-encoded query expected for CURSOR: the space becomes + and each colon becomes %3A,
     * followed by a page size of 100.
     */
    static final String ASKED = "lastChangeTime=2021-01-01+00%3A00%3A00&rows=100";
    /**
     * Static and concurrent because the server is built before any test instance exists, and its
     * handler runs on the server's own threads.
     */
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    static final Map<String, String> got = new ConcurrentHashMap<>();

    /** Keeps the job's own schedule from firing during a test. */
    @MockBean
    TaskScheduler taskScheduler;
    @Autowired
    SendDeviceJob job;
    @Autowired
    HandleDataService service;
    @Autowired
    ICentralCacheService ccs;
    @Autowired
    StringRedisTemplate redis;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            got.put(path, new String(exchange.getRequestBody().readAllBytes()));
            // Canned answers use single quotes to avoid escaping in Java, so they are turned into
            // double quotes before sending.
            byte[] answer = answers.get(path).replace('\'', '"').getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        // Registered before the context starts, so the beans reach both endpoints on this one
        // server, told apart only by path.
        registry.add("szncljfl.deviceUrl", () -> base + "/device");
        registry.add("szncljfl.dssUrl", () -> base + "/dss");
    }

    static void platformSends(String... rows) {
        answers.put("/device", "{'result':0,'data':{'rows':[" + String.join(",", rows) + "]}}");
    }

    /**
     * Each field gets a distinct digit, so the expected DSS record shows which source field lands
     * in which factor.
     */
    static String row(String weightTime, String lastChangeTime) {
        return "{'weightTime':'" + weightTime + "','deviceCode':'7','districtId':'1','streetId':'2','input':'3',"
                + "'output':'4','temperature':'5','height':'6','deviceStatus':'0','lastChangeTime':'" + lastChangeTime + "'}";
    }

    String cursor() {
        return ccs.getObject("lastChangeTime", String.class);
    }

    @BeforeEach
    void reset() {
        // Resets the cursor and the recorded requests so tests don't depend on run order; the DSS
        // accepts unless a test overrides it.
        ccs.putObject("lastChangeTime", CURSOR);
        got.clear();
        answers.put("/dss", "{'rc':0}");
    }

    @Test
    void jobSendsTheBatchAndMovesTheCursor() throws ParseException {
        platformSends(row("2021-01-02 08:15:00", "2021-01-02 08:15:05"), row("2021-01-02 09:30:00", "2021-01-02 09:30:04"));
        job.deviceInforHistory();
        assertEquals(ASKED, got.get("/device"));
        JSONArray sent = JSON.parseArray(got.get("/dss"));
        assertEquals(2, sent.size());
        // Expected datetime: weightTime 2021-01-02 08:15:00 is read as local time in the JVM's
        // zone and converted to epoch milliseconds.
        long millis = LocalDateTime.parse("2021-01-02T08:15:00").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The device code gains the JDLJW prefix, district 1 and street 2 become region and
        // street, and input 3 and output 4 become in and out weight; city and dataType are fixed.
        assertEquals(JSON.parseObject("{'datetime':" + millis + ",'deviceCode':'JDLJW7','deviceType':'JDLJW','factorValues':{"
                + "'JDLJW-city':'320500000000','JDLJW-region':'1','JDLJW-street':'2','JDLJW-dataType':'1',"
                + "'JDLJW-rubbishTypeCode':'','JDLJW-rubbishTypeCodeDetail':'','JDLJW-inWeight':'3','JDLJW-outWeight':'4',"
                + "'JDLJW-temp':'5','JDLJW-height':'6','JDLJW-DeviceStatus':'0'}}"), sent.getJSONObject(0));
        // The cursor moves to the last row's lastChangeTime, 09:30:04, not the first row's and not
        // any weightTime.
        assertEquals("2021-01-02 09:30:04", cursor());
    }

    @Test
    void startSeedsTheCursorOnlyWhenAbsent() {
        // The cursor already holds CURSOR, so init leaves it; once the key is deleted, init seeds
        // the default start.
        service.init();
        assertEquals(CURSOR, cursor());
        redis.delete("lastChangeTime");
        service.init();
        assertEquals("2020-11-01 00:00:00", cursor());
    }

    @Test
    void failuresKeepTheCursor() throws ParseException {
        // A platform result of 1 stops the run before anything reaches the DSS.
        answers.put("/device", "{'result':1,'msg':'bad'}");
        service.handleDevice();
        assertNull(got.get("/dss"));
        platformSends(row("2021-01-02 08:15:00", "2021-01-02 08:15:05"));
        // A DSS refusing with rc 1 still receives the one-row batch, but the cursor stays put.
        answers.put("/dss", "{'rc':1,'err':'refused'}");
        service.handleDevice();
        // Removed so the later null check sees only what the next run sends.
        assertEquals(1, JSON.parseArray(got.remove("/dss")).size());
        assertEquals(CURSOR, cursor());
        // A slash-separated weightTime cannot be parsed, so the run throws before sending and the
        // cursor is kept.
        platformSends(row("2021/01/02", "2021-01-02 08:15:05"));
        assertThrows(ParseException.class, service::handleDevice);
        assertNull(got.get("/dss"));
        assertEquals(CURSOR, cursor());
    }

    @Test
    void idleRunKeepsTheCursor() throws ParseException {
        // An empty rows array leaves the cursor unchanged.
        platformSends();
        service.handleDevice();
        assertEquals(CURSOR, cursor());
    }
}
