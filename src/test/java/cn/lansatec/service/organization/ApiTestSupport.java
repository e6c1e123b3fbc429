package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.UUID;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the application on a random port and calls its jobs over HTTP as a caller would, each
 * test class under a company of its own.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = OrganizationApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestSupport {

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected ObjectMapper objectMapper;

    protected final String companyId = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    /** POST /{target}/{method} with the arguments as a JSON array; returns the LansatecResult. */
    protected JsonNode call(String target, String method, Object... args) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("companyId", companyId);
        headers.set("userId", "tester");
        String body = objectMapper.writeValueAsString(Arrays.asList(args));
        String response = rest.postForObject("/" + target + "/" + method, new HttpEntity<>(body, headers), String.class);
        return objectMapper.readTree(response);
    }

    protected JsonNode ok(JsonNode result) {
        assertTrue(result.toString(), result.path("success").asBoolean());
        return result.path("data");
    }

    protected void fails(String code, JsonNode result) {
        assertFalse(result.toString(), result.path("success").asBoolean());
        assertEquals(result.toString(), code, result.path("code").asText());
    }

    protected JsonNode json(String text) throws Exception {
        return objectMapper.readTree(text.replace('\'', '"'));
    }
}
