/*
 * End-to-end tests of the Cymbals facade on the examples/sales.yaml selection: query SQL,
 * metadata, select with and without calculation, variables and schema validation. Every select
 * opens a new in-memory H2 database loaded from examples/sales.sql. Extra params are appended as
 * YAML text after the selection. Results are parsed back with Serializer and compared through
 * toString, so key and row order matter.
 */
package ru.brivaren.cymbals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import ru.brivaren.celesta.CallContext;
import ru.brivaren.cymbals.data.ModelMetaData;
import ru.brivaren.cymbals.utils.Serializer;

public class CymbalsTest {

    /**
     * Read relative to the working directory; an IOException becomes IllegalStateException and
     * fails class loading.
     */
    static final String SALES = read("examples/sales.yaml");

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /* Выполняет select над свежей базой H2 с данными примера, как это делает Celesta. */
    private static String select(String params) throws Exception {
        // The unnamed mem: URL gives each connection its own database, and INIT runs the script on
        // connect, so no test sees another's data.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'examples/sales.sql'")) {
            return Cymbals.create().select(new CallContext(conn), SALES + params);
        }
    }

    private static String data(String output, String member) throws IOException {
        // Picks the member entry from the top-level mapping and returns its data as text; an
        // absent member throws NullPointerException.
        return ((Map<?, ?>) Serializer.yamlToModel(output).get(member)).get(SelectionQuery.DATA_KEY).toString();
    }

    @Test
    public void queryGivesSqlOfOutputMembers() throws IOException {
        // Only sold and returned have SQL, so net, a formulae member, yields none. The region OR
        // pair stays in parentheses and is ANDed with the product filter.
        assertEquals("{sold={sql=select \"region\", sum(\"amount\") from \"sales\""
                        + " where ( \"region\" = 'north' or \"region\" = 'south') and \"product\" = 'apple' group by \"region\"},"
                        + " returned={sql=select \"region\", sum(\"qty\") from \"returns\""
                        + " where ( \"region\" = 'north' or \"region\" = 'west') group by \"region\"}}",
                Serializer.yamlToModel(Cymbals.create().query(SALES)).toString());
    }

    @Test
    public void metaGivesShowAsAggregateAndFormulaeTexts() {
        ModelMetaData meta = Cymbals.create().meta(SALES);
        ModelMetaData.MemberMetaData sold = meta.getMembers().get("sold");
        assertEquals("Sold", sold.getShowAs());
        assertEquals("sum(\"Amount\")", sold.getAggregateText());
        assertEquals("\"Sold\" - returned", meta.getMembers().get("net").getFormulaeText());
        assertEquals("Region", meta.getAttributes().get("region").getShowAs());
    }

    @Test
    public void selectRunsMembersAndComputesFormulae() throws Exception {
        String output = select("");
        // net is sold minus returned per region, with a missing side as zero: north 10-2=8, south
        // 7-0=7, west 0-1=-1.
        assertEquals("[[north, 10], [south, 7]]", data(output, "sold"));
        assertEquals("[[north, 2], [west, 1]]", data(output, "returned"));
        assertEquals("[[north, 8], [south, 7], [west, -1]]", data(output, "net"));
        assertTrue(output.contains("execTime"));
        // With JSON output and no execTime, the text starts straight with sold, its data before
        // its attributes.
        assertTrue(select("params:\n  outputType: JSON\n  includeExecTime: no\n")
                .startsWith("{\"sold\":{\"data\":[[\"north\",10],[\"south\",7]],\"attributes\":[\"region\"]},"));
    }

    @Test
    public void selectBracketsOrGroupBeforeParameterConditions() throws Exception {
        // An extra amount condition from params leaves sold's totals as in the plain run, which
        // holds only if the region OR group stays bracketed.
        assertEquals("[[north, 10], [south, 7]]", data(select("params:\n  conditions:\n    - {at: amount, me: 4}\n"), "sold"));
    }

    @Test
    public void selectWithoutCalcGivesRawRowsWithShowKeys() throws Exception {
        // Without calc, rows are unaggregated, one per source row with region, product and id.
        // Output is limited to sold.
        String output = select("params:\n  calc: no\n  outputMembers: sold\n");
        assertEquals("[[north, apple, 1], [south, apple, 3]]", data(output, "sold"));
        assertTrue(output.contains("attributes:\n  - region\n  - product\n  - id\n"));
    }

    @Test
    public void selectWithoutCalcOfFormulaeMemberCalculatesItsOperands() throws Exception {
        // Asking for net without calc yields its operands sold and returned instead, in that
        // order, with sold still aggregated.
        Map<String, ?> output = Serializer.yamlToModel(select("params:\n  calc: no\n  outputMembers: net\n"));
        assertEquals("[sold, returned]", output.keySet().toString());
        assertEquals("[[north, 10], [south, 7]]", ((Map<?, ?>) output.get("sold")).get(SelectionQuery.DATA_KEY).toString());
    }

    @Test
    public void selectResolvesVariableInCondition() throws Exception {
        // Variable values are SQL literal text; with a pipe between two literals, both regions
        // match.
        assertEquals("[[east, 6]]", data(select("params:\n  variables:\n    reg: \"'east'\"\n"), "returned"));
        assertEquals("[[east, 6], [west, 1]]", data(select("params:\n  variables:\n    reg: \"'east' | 'west'\"\n"), "returned"));
    }

    @Test
    public void validateChecksAgainstSchema() {
        // A valid selection gives an empty list. Cutting the text before calculation: reports that
        // property as missing.
        assertEquals(Collections.emptyList(), Cymbals.create().validate(SALES));
        assertEquals("[object has missing required properties ([\"calculation\"])]",
                Cymbals.create().validate(SALES.substring(0, SALES.indexOf("calculation:"))).toString());
        // An outputType outside the allowed values is reported with the rejected value quoted.
        assertTrue(Cymbals.create().validate(SALES + "params:\n  outputType: XML\n").get(0).contains("(\"XML\")"));
    }

}
