// Stand-in for the host platform: reads the metadata files /metadata/<id>.json from the classpath.
package hoststub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class Meta {
    private static final Map<String, Optional<Meta>> CACHE = new ConcurrentHashMap<>();

    public final String kind;
    public final String nameProperty;
    public final List<String> plugins;
    public final List<String> listPlugins;
    public final Map<String, Object> fields;
    public final Map<String, Object> entries;
    public final Map<String, String> controls;
    public final Map<String, String> items;
    public final Map<String, Map<String, Object>> operations;

    private Meta(String id, Map<String, Object> raw) {
        kind = (String) raw.getOrDefault("kind", "form");
        nameProperty = (String) raw.getOrDefault("nameProperty", "name");
        plugins = (List<String>) raw.getOrDefault("plugins", new ArrayList<>());
        listPlugins = (List<String>) raw.getOrDefault("listPlugins", new ArrayList<>());
        fields = (Map<String, Object>) raw.getOrDefault("fields", new LinkedHashMap<>());
        entries = (Map<String, Object>) raw.getOrDefault("entries", new LinkedHashMap<>());
        controls = (Map<String, String>) raw.getOrDefault("controls", new LinkedHashMap<>());
        items = (Map<String, String>) raw.getOrDefault("items", new LinkedHashMap<>());
        operations = (Map<String, Map<String, Object>>) raw.getOrDefault("operations", new LinkedHashMap<>());
    }

    public static Meta get(String id) {
        return CACHE.computeIfAbsent(id, k -> Optional.ofNullable(read(k)).map(r -> new Meta(k, (Map<String, Object>) r))).orElse(null);
    }

    public static String service(String name) {
        Object r = read("services");
        return r == null ? null : (String) ((Map) r).get(name);
    }

    public static List<Map> convertRules() {
        Object r = read("convertrules");
        return r == null ? new ArrayList<>() : (List<Map>) r;
    }

    private static Object read(String id) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            return in == null ? null : JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }
}
