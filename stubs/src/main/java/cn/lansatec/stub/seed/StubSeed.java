package cn.lansatec.stub.seed;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * The seed data of the outside services' stand-ins, read once from stub-seed.json: the data
 * only another service could create (businesses, applications, devices and their image store
 * bindings, image stores already bound to devices).
 */
@Component
public class StubSeed {

    private final JsonNode root;

    public StubSeed(ObjectMapper objectMapper) throws IOException {
        try (InputStream in = new ClassPathResource("stub-seed.json").getInputStream()) {
            root = objectMapper.readTree(in);
        }
    }

    /** The array named name, or a missing node (iterating to nothing) when the seed has none. */
    public JsonNode get(String name) {
        return root.path(name);
    }
}
