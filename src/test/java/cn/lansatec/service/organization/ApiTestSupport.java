package cn.lansatec.service.organization;

import cn.lansatec.service.organization.common.OpenCvUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the application on a random port and calls its jobs over HTTP as a caller would, each
 * test class under a company of its own.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = OrganizationApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"group-person.syn.config.check-handle.cron=*/2 * * * * ?",
                "group-person.syn.config.refresh-lock-expire-time.cron=*/2 * * * * ?",
                "lansatec.task.quartz.jobs[0].job-class=cn.lansatec.service.organization.task.HandleGroupFaceExceptionTask",
                "lansatec.task.quartz.jobs[0].cron=*/2 * * * * ?",
                "lansatec.task.quartz.jobs[1].job-class=cn.lansatec.service.organization.task.CpImageStoreImageSyncTask",
                "lansatec.task.quartz.jobs[1].cron=*/2 * * * * ?",
                "lansatec.task.quartz.jobs[2].job-class=cn.lansatec.service.organization.task.DeviceNotificationTask",
                "lansatec.task.quartz.jobs[2].cron=*/2 * * * * ?",
                "lansatec.task.quartz.jobs[3].job-class=cn.lansatec.service.organization.task.DeleteDevicePersonTask",
                "lansatec.task.quartz.jobs[3].cron=*/2 * * * * ?",
                "lansatec.task.quartz.jobs[4].job-class=cn.lansatec.service.organization.task.UnbindDeviceImageStoreTask",
                "lansatec.task.quartz.jobs[4].cron=*/2 * * * * ?",
                "lansatec.task.quartz.jobs[5].job-class=cn.lansatec.service.organization.task.DevicePersonSyncExceptionTask",
                "lansatec.task.quartz.jobs[5].cron=*/2 * * * * ?",
                "job.person.batch-import.cron=*/2 * * * * ?",
                "lansatec.common-app.download.shardingSize=1000"})
public abstract class ApiTestSupport {

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    private OpenCvUtils openCvUtils;

    @Value("${lansatec.stub.storage-dir}")
    private String storageDir;

    protected String companyId = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    /** The application loads OpenCV on a thread after its start; the image jobs need it loaded. */
    @Before
    public void openCvLoaded() throws Exception {
        await(() -> (Boolean) ReflectionTestUtils.getField(openCvUtils, "init"));
    }

    /** POST /{target}/{method} with the arguments as a JSON array; returns the LansatecResult. */
    protected JsonNode call(String target, String method, Object... args) throws Exception {
        return callOverload(target, method, null, args);
    }

    /** The same, with the query parameter type naming the first parameter's type of an overload. */
    protected JsonNode callOverload(String target, String method, String type, Object... args) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("companyId", companyId);
        headers.set("userId", "tester");
        String body = objectMapper.writeValueAsString(Arrays.asList(args));
        String response = rest.postForObject("/" + target + "/" + method + (type == null ? "" : "?type=" + type), new HttpEntity<>(body, headers), String.class);
        // a void job answers with an empty body
        return response == null ? NullNode.getInstance() : objectMapper.readTree(response);
    }

    /** The same as multipart/form-data: the arguments in the part args and the file in a part of its own. */
    protected JsonNode callFile(String target, String method, String type, String fileName, byte[] content, Object... args) throws Exception {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("args", objectMapper.writeValueAsString(Arrays.asList(args)));
        HttpHeaders fileHeaders = new HttpHeaders();
        fileHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        parts.add("file", new HttpEntity<>(new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        }, fileHeaders));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("companyId", companyId);
        headers.set("userId", "tester");
        String response = rest.postForObject("/" + target + "/" + method + (type == null ? "" : "?type=" + type), new HttpEntity<>(parts, headers), String.class);
        return objectMapper.readTree(response);
    }

    /** The raw body of a job that writes a stream. */
    protected byte[] download(String target, String method, Object... args) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("companyId", companyId);
        headers.set("companyName", companyId);
        headers.set("userId", "tester");
        return rest.postForObject("/" + target + "/" + method, new HttpEntity<>(objectMapper.writeValueAsString(Arrays.asList(args)), headers), byte[].class);
    }

    protected JsonNode ok(JsonNode result) {
        assertTrue(result.toString(), result.path("success").asBoolean());
        return result.path("data");
    }

    protected void fails(String code, JsonNode result) {
        assertFalse(result.toString(), result.path("success").asBoolean());
        assertEquals(result.toString(), code, result.path("code").asText());
    }

    /** Takes the common person properties for this company and adds the organization Sales and the label VIP; returns their ids. */
    protected String[] personCompany() throws Exception {
        propertyIds();
        String typeId = ok(call("OrganizationTypeService", "add", json("{'name':'Corp','hasLowerLevel':1,'properties':[]}"))).asText();
        return new String[] {ok(call("OrganizationService", "add", json("{'name':'Sales','typeId':'" + typeId + "'}"))).asText(),
                ok(call("LabelService", "add", json("{'name':'VIP'}"))).asText()};
    }

    /** The ids of this company's person properties by their codes, the common ones taken first. */
    protected Map<String, String> propertyIds() throws Exception {
        ok(call("ImgStorePersonPropertiesService", "init", json("{}")));
        ObjectNode properties = objectMapper.createObjectNode();
        properties.set("properties", ok(call("ImgStorePersonPropertiesService", "getList", companyId)).path("properties"));
        ok(call("ImgStorePersonPropertiesService", "addOrUpdate", properties));
        Map<String, String> ids = new HashMap<>();
        ok(call("ImgStorePersonPropertiesService", "getList", companyId)).path("properties")
                .forEach(property -> ids.put(property.path("code").asText(), property.path("id").asText()));
        return ids;
    }

    /** An organization of this company, written straight to its table; returns its id. */
    protected String organization(String name) {
        String id = UUID.randomUUID().toString().replace("-", "");
        jdbc.update("INSERT INTO IMG_STORE_ORGANIZATION (ID, BUSINESS_ID, NAME, IS_DEL, IS_VALID) VALUES (?, ?, ?, 0, 1)", id, companyId, name);
        return id;
    }

    /** A person of this company in the organization, with a face picture drawn from the pattern in the storage folder. */
    protected void person(String id, String orgId, int pattern) throws Exception {
        new File(storageDir).mkdirs();
        ImageIO.write(image(pattern), "png", new File(storageDir, id + ".png"));
        jdbc.update("INSERT INTO IMG_STORE_PERSON (ID, BUSINESS_ID, NAME, IMAGE_ID, COMPARE_PICTURE, IS_DEL) VALUES (?, ?, ?, ?, ?, 0)",
                id, companyId, id, id + "img", "http://files/" + id + ".png");
        jdbc.update("INSERT INTO IMG_STORE_PERSON_ORGANIZATION (PERSON_ID, ORG_ID) VALUES (?, ?)", id, orgId);
    }

    /** Saves a person of this company with a face of the pattern into the image store; returns its result (personId, imageId). */
    protected JsonNode storePerson(String imageStoreId, String name, int pattern) throws Exception {
        return ok(call("CpImageStorePersonService", "save", json("{'imageStoreId':'" + imageStoreId + "','name':'" + name + "','imageBase64':'" + base64(pattern) + "'}")));
    }

    /** Pattern 0 is a horizontal gradient, any other a bright disc whose size grows with the pattern. */
    protected BufferedImage image(int pattern) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                int grey = pattern == 0 ? x * 4 : (x - 32) * (x - 32) + (y - 32) * (y - 32) < 100 * pattern ? 255 : 20;
                image.setRGB(x, y, new Color(grey, grey, grey).getRGB());
            }
        }
        return image;
    }

    /** A textured photo of the given size, encoded as "png" or "jpg". */
    protected byte[] photo(int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int grey = (int) (127 + 120 * Math.sin(x / 9.0) * Math.cos(y / 7.0));
                image.setRGB(x, y, new Color(grey, (grey + x) % 256, 255 - grey).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    protected String base64(int pattern) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(pattern), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Waits up to 20 seconds for the condition, which the scheduled work makes true. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /** Waits until a new image store's first sync is over: its status in the page reads 2 (SYNC_COMPLETED). */
    protected void awaitFirstSync(String store) throws Exception {
        await(() -> {
            for (JsonNode row : ok(call("CpImageStoreService", "page", json("{}"))).path("datas")) {
                if (store.equals(row.path("id").asText())) {
                    return row.path("status").asInt() == 2;
                }
            }
            return false;
        });
    }

    protected JsonNode json(String text) throws Exception {
        return objectMapper.readTree(text.replace('\'', '"'));
    }
}
