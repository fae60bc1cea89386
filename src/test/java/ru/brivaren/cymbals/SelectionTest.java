/*
 * Tests Selection.parseYaml on variants of the sales selection made by string replacement. Each
 * malformed variant must throw CymbalsException with an exact message, cyclic formulae members
 * must be rejected, and params must merge over defaultParams field by field.
 */
package ru.brivaren.cymbals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static ru.brivaren.cymbals.CymbalsTest.SALES;

import org.junit.Test;

import ru.brivaren.cymbals.exception.CymbalsException;

public class SelectionTest {

    /**
     * Passes only when parsing throws CymbalsException with exactly this message; other exception
     * types escape and fail the test.
     */
    private static void assertRejected(String message, String yaml) {
        try {
            Selection.parseYaml(yaml);
            fail("Expected: " + message);
        } catch (CymbalsException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void rejectsMalformedSelections() {
        // Each case changes one spot of SALES: the version, empty text, a cut before calculation,
        // a duplicated id, an unknown attribute, or a $ mapping to an unknown variable.
        assertRejected("Selection version is not supported: ver-9", SALES.replace("ver-0.2", "ver-9"));
        assertRejected("Section not found: meta", "");
        assertRejected("Section not found: calculation", SALES.substring(0, SALES.indexOf("calculation:")));
        assertRejected("Duplicate member encountered: sold", SALES.replace("id: returned", "id: sold"));
        assertRejected("Attribute not found: colour", SALES.replace("- product:", "- colour:"));
        assertRejected("Mapping variable doesn't exist: nope", SALES.replace("amount: qty", "amount: $nope"));
    }

    @Test
    public void rejectsCyclicFormulaeMembers() {
        // x uses y and y uses x, so the two form a cycle; the message lists both.
        assertRejected("Formulae members contain cyclic dependencies: [x, y]",
                SALES + "    - id: x\n      formulae: net + y\n    - id: y\n      formulae: x\n");
    }

    @Test
    public void paramsOverrideDefaultParamsFieldByField() {
        // defaultParams gives JSON and calc yes, and params overrides calc to no and adds variable
        // other. Fields not in params keep their defaults, and reg keeps its value from SALES.
        Selection.Parameters params = Selection.parseYaml(
                SALES.replace("defaultParams:", "defaultParams:\n  outputType: JSON\n  calc: yes")
                        + "params:\n  calc: no\n  variables:\n    other: x\n").getParameters();
        assertEquals(Selection.OutputType.JSON, params.getOutputType());
        assertFalse(params.isCalculatable());
        assertEquals("'north' | 'west'", params.getVariableValue("reg"));
        assertEquals("x", params.getVariableValue("other"));
    }

}
