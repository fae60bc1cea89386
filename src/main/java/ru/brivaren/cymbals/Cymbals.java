package ru.brivaren.cymbals;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brivaren.celesta.CallContext;
import ru.brivaren.cymbals.data.ModelMetaData;
import ru.brivaren.cymbals.data.SqlData;
import ru.brivaren.cymbals.exception.CymbalsException;
import ru.brivaren.cymbals.utils.Serializer;

/**
 * Entry point for Selection requests. Instances hold no state, so one instance can serve any
 * number of calls.
 */
public final class Cymbals {

    private static final Logger LOGGER = LoggerFactory.getLogger(Cymbals.class);

    private Cymbals() {
        LOGGER.info("Cymbals instance created.");
    }

    /**
     * Создаёт новый экземпляр Cymbals.
     */
    public static Cymbals create() {
        return new Cymbals();
    }

    /**
     * Выполняет запрос Selection в формате YAML на выборку данных в контексте процедуры Celesta.
     *
     * @param cctx          Контекст исполнения на стороне Celesta.
     * @param selectionYaml Селекшен в формате YAML (см. спецификацию).
     * @return Результат в выходном формате, заданном параметрами Селекшена.
     */
    public String select(CallContext cctx, String selectionYaml) {
        Selection selection = Selection.parseYaml(selectionYaml);
        Map<String, ?> outputModel = select(cctx, selection);
        return serializeOutputModel(outputModel, selection.getParameters().getOutputType());
    }

    /**
     * Builds the query with the Selection's own parameters. Formulae-only output in calc='no' mode
     * may be switched to calc='yes' inside the build.
     */
    Map<String, ?> select(CallContext cctx, Selection selection) {
        return select(cctx, SelectionQuery.build(selection));
    }

    /**
     * Logs the SQL of every member, including non-output ones, before running it. The result holds
     * only the output members.
     */
    private Map<String, ?> select(CallContext cctx, SelectionQuery query) {
        query.getSql().forEach((m, s) -> LOGGER.debug("{}: {}", m, s));
        query.execute(cctx);
        return query.getOutput();
    }

    Map<String, ?> select(CallContext cctx, Selection selection, Selection.Parameters parameters) {
        return select(cctx, SelectionQuery.build(selection, parameters));
    }

    /**
     * Сериализует выходную модель в указанном формате.
     */
    private String serializeOutputModel(Map<String, ?> outputModel, Selection.OutputType outputType) {
        try {
            switch (outputType) {
                case JSON:
                    return Serializer.modelToJson(outputModel);
                case YAML:
                    return Serializer.modelToYaml(outputModel);
                default:
                    throw new CymbalsException("Output model serializer is not supported: " + outputType);
            }
        } catch (IOException ex) {
            throw new CymbalsException("Error on output model serialization!", ex);
        }
    }

    /**
     * Строит SQL-запросы для Selection без их выполнения.
     *
     * @param selectionYaml Селекшен в формате YAML (см. спецификацию).
     * @return SQL-запросы выходных members в выходном формате, заданном параметрами Селекшена.
     */
    public String query(String selectionYaml) {
        Selection selection = Selection.parseYaml(selectionYaml);
        return serializeOutputModel(query(selection), selection.getParameters().getOutputType());
    }

    /**
     * No SQL is executed here. Formulae members have no SQL of their own, so they never appear in
     * this map.
     */
    Map<String, SqlData> query(Selection selection) {
        SelectionQuery query = SelectionQuery.build(selection);
        return query.getOutputSql();
    }

    /**
     * Вычисляет метаданные выборки, определённых в Селекшене.
     *
     * @param selectionYaml Селекшен в формате YAML (см. спецификацию).
     * @return Метаданные выборки.
     */
    public ModelMetaData meta(String selectionYaml) {
        Selection selection = Selection.parseYaml(selectionYaml);
        // Only parses the Selection. No query is built or run.
        return selection.getModelMetaData();
    }

    /**
     * Проверяет указанный в формате YAML Селекшен на соответствие JSON-схеме.
     *
     * @param selectionYaml Селекшен в формате YAML (см. спецификацию).
     * @return Результаты валидации (сообщения).
     */
    public List<String> validate(String selectionYaml) {

        // Чтение JSON-схемы
        JsonNode selectionSchemaTree;
        // The schema is read from the classpath on every call.
        try (InputStream json = Cymbals.class.getResourceAsStream("/json/schema/selection.json")) {
            selectionSchemaTree = Serializer.jsonToTree(json);
        } catch (IOException ex) {
            throw new CymbalsException("Error on reading Selection JSON-schema!", ex);
        }

        // Чтение Selection YAML
        JsonNode selectionTree;
        try {
            selectionTree = Serializer.yamlToTree(selectionYaml);
        } catch (IOException ex) {
            throw new CymbalsException("Error on reading Selection YAML!", ex);
        }

        // Валидация Selection
        ProcessingReport validationReport;
        try {
            JsonSchema selectionSchema = JsonSchemaFactory.byDefault().getJsonSchema(selectionSchemaTree);
            validationReport = selectionSchema.validate(selectionTree);
        } catch (ProcessingException ex) {
            throw new CymbalsException("Error on validating Selection YAML!", ex);
        }

        // An empty list means the YAML passed the schema. Otherwise there is one message per
        // report entry.
        if (validationReport.isSuccess()) {
            return Collections.emptyList();
        }

        List<String> validationMessages = new ArrayList<>();
        validationReport.forEach(pm -> validationMessages.add(pm.getMessage()));
        return validationMessages;
    }

}
