/*
 * Checks the face tool service: feature extraction and face detection on sample images, inputs
 * that are rejected with their codes, then adding faces to a group, searching by image id and by
 * picture, and removing faces. A search result reads 0 for a face that is present and 3 for one
 * that was removed.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageStoreToolServiceTest extends ApiTestSupport {

    @Test
    public void extractsFeaturesAndDetectsFaces() throws Exception {
        JsonNode feature = ok(call("CpImageStoreToolService", "extractFeature", json("{'imageBase64':'" + base64(1) + "'}")));
        // A usable face gives a feature string longer than 100 characters and 12 quality values.
        assertTrue(feature.path("feature").asText().length() > 100);
        assertEquals(12, feature.path("quality").size());
        assertEquals(0, ok(call("CpImageStoreToolService", "faceDetect", json("{'imageBase64':'" + base64(0) + "'}"))).path("result").asInt());

        // Base64 that does not decode to an image fails with code 1.
        fails("1", call("CpImageStoreToolService", "faceDetect", json("{'imageBase64':'bm90IGFuIGltYWdl'}")));
        // Each of these lacks a required input: extractFeature has no image, and searchMultiple
        // has no store ids.
        fails("53060434", call("CpImageStoreToolService", "extractFeature", json("{}")));
        fails("53060438", call("CpImageStoreToolService", "searchMultiple", json("{'imageBase64':'" + base64(1) + "'}")));
    }

    @Test
    public void addsSearchesAndRemovesFaces() throws Exception {
        String group = companyId + "group";
        String a = companyId + "aimg";
        String b = companyId + "bimg";
        // The last argument shows up again in the searches: base64(0) later finds a's face and
        // base64(3) finds b's.
        person(companyId + "a", companyId + "org", 0);
        person(companyId + "b", companyId + "org", 3);
        String one = "{'imageStoreId':'" + group + "','imageId':'" + a + "'}";
        String both = "{'imageStoreId':'" + group + "','imageIds':['" + a + "','" + b + "']}";
        // batchSearchFace takes the ids as one comma-separated string, unlike the lists used to
        // add and remove faces.
        String search = "{'imageStoreId':'" + group + "','imageIds':'" + a + "," + b + "'}";

        // callOverload picks addFace by its parameter type; the single form returns the id of the
        // person who owns the face.
        assertEquals(companyId + "a", ok(callOverload("CpImageStoreToolService", "addFace", "CpHandleFaceParam", json(one))).path("personId").asText());
        ok(callOverload("CpImageStoreToolService", "addFace", "CpBatchHandleFaceParam", json(both)));
        JsonNode found = ok(call("CpImageStoreToolService", "batchSearchFace", json(search))).path("items");
        assertEquals(0, found.get(0).path("result").asInt() + found.get(1).path("result").asInt());

        // the most similar face comes first, across the listed stores and in each store
        JsonNode hits = ok(call("CpImageStoreToolService", "searchMultiple",
                json("{'imageStoreIds':['" + group + "'],'imageBase64':'" + base64(3) + "','topN':2}")));
        // With topN 2, the closest match, b's image, comes first.
        assertEquals(b, hits.get(0).path("imageId").asText());
        assertEquals(companyId + "b", hits.get(0).path("personId").asText());
        JsonNode perGroup = ok(call("CpImageStoreToolService", "searchMultipleEveryGroup",
                json("{'imageStoreId':'" + group + "','imageBase64':'" + base64(0) + "','topN':1}")));
        assertEquals(a, perGroup.path(group).get(0).path("imageId").asText());

        ok(call("CpImageStoreToolService", "removeFace", json(one)));
        assertEquals(3, ok(call("CpImageStoreToolService", "searchFace",
                json("{'imageStoreId':'" + group + "','imageIds':'" + a + "'}"))).path("result").asInt());
        ok(call("CpImageStoreToolService", "batchRemoveFace", json(both)));
        // Only b is added back, so a reads 3 and b reads 0.
        ok(call("CpImageStoreToolService", "batchAddFace", json("{'imageStoreId':'" + group + "','imageIds':['" + b + "']}")));
        found = ok(call("CpImageStoreToolService", "batchSearchFace", json(search))).path("items");
        assertEquals(3, found.get(0).path("result").asInt());
        assertEquals(0, found.get(1).path("result").asInt());
    }
}
