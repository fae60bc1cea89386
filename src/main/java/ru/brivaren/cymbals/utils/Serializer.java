/*
 * Converts between text and Jackson trees or maps in YAML and JSON, using two mappers created once
 * when the class loads. Selection text goes through yamlToTree or yamlToModel; results go out
 * through modelToYaml or modelToJson.
 */
package ru.brivaren.cymbals.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Чтение и запись моделей в форматах YAML и JSON.
 */
public final class Serializer {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * MINIMIZE_QUOTES writes plain scalars without quotes, which CymbalsTest relies on when it
     * looks for unquoted region, product and id list items.
     */
    private static final ObjectMapper YAML_MAPPER =
            new ObjectMapper(new YAMLFactory().enable(YAMLGenerator.Feature.MINIMIZE_QUOTES));

    private Serializer() {
    }

    /**
     * Читает YAML в модель; для пустого документа возвращает null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ?> yamlToModel(String yaml) throws IOException {
        // Parses to a tree first and then converts it, so nested mappings become nested maps and
        // sequences become lists.
        return YAML_MAPPER.convertValue(yamlToTree(yaml), Map.class);
    }

    public static JsonNode yamlToTree(String yaml) throws IOException {
        return YAML_MAPPER.readTree(yaml);
    }

    public static JsonNode jsonToTree(InputStream json) throws IOException {
        return JSON_MAPPER.readTree(json);
    }

    public static String modelToJson(Map<String, ?> model) throws IOException {
        return JSON_MAPPER.writeValueAsString(model);
    }

    public static String modelToYaml(Map<String, ?> model) throws IOException {
        return YAML_MAPPER.writeValueAsString(model);
    }

}
