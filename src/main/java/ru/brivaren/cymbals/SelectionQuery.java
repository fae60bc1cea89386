/*
 * Builds one SQL SELECT for each non-formulae member of a Selection, runs those queries through a
 * Celesta call context and computes each formulae member by merging its operand members' rows on
 * the base attribute columns and adding or subtracting their values. The static build methods
 * create the per-member data and SelectCreators; execute must then run before getOutput, because
 * getOutput caches its first result. getSql and getOutputSql need only build, so SQL can be
 * produced without touching the database. Each result map is computed lazily once and reused, and
 * all of them keep the member order given by the selection.
 */
package ru.brivaren.cymbals;

import ca.krasnay.sqlbuilder.SelectCreator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

import ru.brivaren.celesta.CallContext;
import ru.brivaren.cymbals.data.SqlData;
import ru.brivaren.cymbals.exception.CymbalsException;
import ru.brivaren.cymbals.sql.CallContextDatasourceAdaptor;
import ru.brivaren.cymbals.utils.Maps;
import ru.brivaren.cymbals.utils.Quoter;

/**
 * Набор данных селекшена.
 */
public class SelectionQuery {

    /**
     * Keys of the per-member map built by getMemberOutput: the data rows, the list of column names
     * that matches those rows, and the query time in milliseconds.
     */
    static final String ATTRIBUTES_KEY = "attributes";
    static final String DATA_KEY = "data";
    static final String EXEC_TIME_KEY = "execTime";

    /**
     * Parameters may differ from selection.getParameters(): build can swap them for overridden
     * ones, and every SQL and output decision below reads this field.
     */
    private final Selection selection;
    private final Selection.Parameters parameters;
    /* Информация над members по id member'а (всем members). */
    private Map<String, MemberData> memberToData;
    /* Выборка SQL над members по id member'а (всем members). */
    private Map<String, String> memberToSql;
    /* Выборка SQL над members по id member'а (значащим members). */
    private Map<String, SqlData> memberToOutputSql;
    /* Выборка Model над members по id member'а (значащим members). */
    private Map<String, ?> memberToOutput;

    /**
     * Creates an empty query; the static build methods call build() right after, and the members
     * are only filled there.
     */
    private SelectionQuery(Selection selection, Selection.Parameters parameters) {
        this.selection = selection;
        this.parameters = parameters;
    }

    /**
     * Строит набор данных селекшена, обеспечивающий запросы для Selection и всех его members.
     * Использует выходные параметры из Selection.
     *
     * @param selection Исходный Selection.
     */
    public static SelectionQuery build(Selection selection) {
        // Delegates with the Selection's own output parameters.
        return build(selection, selection.getParameters());
    }

    /**
     * Строит набор данных селекшена, обеспечивающий запросы для Selection и всех его members.
     * Использует переданные выходные параметры.
     *
     * @param selection  Исходный Selection.
     * @param parameters Выходные параметры.
     */
    public static SelectionQuery build(Selection selection, Selection.Parameters parameters) {
        // Null parameters fail here with a NullPointerException.
        Objects.requireNonNull(parameters);
        // In calc='no' mode a request whose only output member is a formulae one is turned into a
        // calc='yes' request for that formula.
        if (!parameters.isCalculatable()) {
            parameters = reparameterizeIfFormulaeMemberOutput(selection, parameters);
        }
        SelectionQuery query = new SelectionQuery(selection, parameters);
        query.build();
        return query;
    }

    /**
     * Scans the output members. If none is formulae, the parameters come back unchanged. If
     * formulae and ordinary members are mixed, or more than one formulae member is output, it
     * throws. Otherwise it returns parameters overridden to calc='yes', with the formula's
     * operands as output members. Example: if the only output is f, with operands a and b, the
     * result has output members "a, b".
     */
    private static Selection.Parameters reparameterizeIfFormulaeMemberOutput(Selection selection,
                                                                             Selection.Parameters parameters) {
        boolean isNonFormulaeMembers = false;
        int formulaeMemberCount = 0;
        Selection.Member formulaeMember = null;
        for (Selection.Member m : selection.getMembers().values()) {
            if (!parameters.isOutputMember(m)) {
                continue;
            }
            if (!m.isFormulae()) {
                isNonFormulaeMembers = true;
                continue;
            }
            formulaeMemberCount++;
            formulaeMember = m;
        }
        // This branch covers the case where no formulae member exists, including a selection with
        // no output members at all, and the case where formulae and ordinary members are mixed.
        if (isNonFormulaeMembers || formulaeMember == null) {
            if (formulaeMember == null) {
                // Аттрибутивные members или нет output members в режиме calc='no' - ничего не делать.
                return parameters;
            } else {
                throw new CymbalsException("Ordinary and formulae output members should be not mixed in calc='no' mode!");
            }
        }

        if (formulaeMemberCount > 1) {
            throw new CymbalsException("There should be only one formulae output member in calc='no' mode!");
        }

        // The operand member ids are joined into the comma-separated text that parseParameters
        // receives as the output-members value.
        String outputMembers = Arrays.stream(formulaeMember.getFormulaeValues()).collect(Collectors.joining(", "));
        return parameters.createOverridedBy(selection.parseParameters(Maps.of(
                Selection.CALC_TYPE_KEY, Selection.YES_CONST, Selection.OUTPUT_MEMBERS_KEY, outputMembers)));
    }

    /**
     * LinkedHashMap keeps the selection's member order, which getSql, getOutputSql and getOutput
     * all reuse as their key order.
     */
    private void build() {
        memberToData = new LinkedHashMap<>();
        selection.getMembers().values().forEach(this::buildForMember);
    }

    private void buildForMember(Selection.Member member) {
        MemberData data = new MemberData(member);
        // Formulae members get no SelectCreator; a null selectCreator is what execute and getSql
        // later use to tell computed members from queried ones.
        if (!member.isFormulae()) {
            data.selectCreator = createSelectCreatorForMember(member);
        }
        memberToData.put(member.id, data);
    }

    /**
     * Selects from the member's source table one column per selectable key. An attribute whose
     * column name differs from its id gets an alias. For example, attribute region on column
     * reg_code becomes the quoted reg_code plus as plus the quoted region. In calc mode with an
     * aggregate, base attribute columns are grouped and the aggregate column is added last. Member
     * and parameter conditions each add a WHERE part.
     */
    private SelectCreator createSelectCreatorForMember(Selection.Member member) {
        SelectCreator select = new SelectCreator();
        final Selection.SourceTable table = selection.getSourceTables().get(member.getSourceTable());
        select.from(Quoter.quoteDoubleDot(table.name));
        getSelectableKeys(member).forEach(k -> {
            Selection.Attribute selectableAttribute = selection.getAttributes().get(k);
            // Keys that are not attribute ids are free show-key columns from getSelectableKeys, so
            // they are selected under their own column name.
            if (selectableAttribute != null) {
                String column = table.getAttributeColumn(k, getParameters());
                if (column.equals(k)) {
                    // case not alias
                    select.column(Quoter.quoteDouble(column));
                } else {
                    select.column(Quoter.quoteDouble(column) + " as " + Quoter.quoteDouble(k));
                }
                // Grouping applies only to base attributes, and only when the aggregate column
                // below is also added.
                if (getParameters().isAttributeBase(selectableAttribute)
                        && getParameters().isCalculatable()
                        && member.getAggregate() != null) {
                    select.groupBy(Quoter.quoteDouble(column));
                }
            } else {
                // case showKey
                select.column(Quoter.quoteDouble(k));
            }
        });
        // The aggregate column comes after all key columns. In calc mode the keys are exactly the
        // base attributes, so the aggregate lands at index baseColCount, which is where
        // calculateOutput reads member values.
        if (getParameters().isCalculatable() && member.getAggregate() != null) {
            // Aggregate values not listed here add no column.
            switch (member.getAggregate()) {
                case count:
                    select.column("count(" + getAggregateColumns(member.getAggregateValues(), table) + ")");
                    break;
                case countDistinct:
                    select.column("count(distinct " + getAggregateColumns(member.getAggregateValues(), table) + ")");
                    break;
                case sum:
                    select.column("sum(" + getAggregateColumns(member.getAggregateValues(), table) + ")");
                    break;
            }
        }
        // The member's own condition is added first, then the global condition from the
        // parameters. The second one applies to every member's query.
        if (member.getCondition() != null) {
            select.where(new WhereClause(table, member.getCondition()).toString());
        }
        if (getParameters().getCondition() != null) {
            select.where(new WhereClause(table, getParameters().getCondition()).toString());
        }
        return select;
    }

    /**
     * Gives the ids or column names that form the leading columns of a member's rows. In calc='no'
     * mode with showKeys, that is every base attribute plus every attribute mapped by one of the
     * table's show-key columns, in attribute order and each listed once, followed by the unmapped
     * show-key column names. In any other mode it is just the base attributes.
     */
    private Stream<String> getSelectableKeys(Selection.Member member) {
        if (!getParameters().isCalculatable()
                && getParameters().isShowKeys()) {
            Selection.SourceTable table = selection.getSourceTables().get(member.getSourceTable());
            Set<String> mappedShowKeyAttributeIds = new HashSet<>();
            List<String> freeShowKeyColumns = new ArrayList<>();
            table.getShowKeyColumns().forEach(c -> {
                String showKeyAttribute = table.getShowKeyAttribute(c);
                if (showKeyAttribute != null) {
                    mappedShowKeyAttributeIds.add(showKeyAttribute);
                } else {
                    freeShowKeyColumns.add(c);
                }
            });
            Stream<String> mappedAttributeIds = selection.getAttributes().values().stream()
                    .filter(a -> getParameters().isAttributeBase(a) || mappedShowKeyAttributeIds.contains(a.id))
                    .map(a -> a.id);
            return Stream.concat(mappedAttributeIds, freeShowKeyColumns.stream());
        } else {
            return selection.getAttributes().values().stream().filter(getParameters()::isAttributeBase)
                    .map(a -> a.id);
        }
    }

    private Selection.Parameters getParameters() {
        return parameters;
    }

    /**
     * Renders the operand of the aggregate function: no values gives *, as in count(*); one value
     * gives the quoted column alone; two or more give a parenthesised list, as in count(distinct
     * (a, b)).
     */
    private String getAggregateColumns(String[] aggregateValues, Selection.SourceTable table) {
        if (aggregateValues.length == 0) {
            return "*";
        }
        final String result = Arrays.stream(aggregateValues)
                .map(v -> Quoter.quoteDouble(table.getAttributeColumn(v, getParameters())))
                .collect(Collectors.joining(", "));
        return aggregateValues.length == 1 ? result : "(" + result + ")";
    }

    /**
     * Выполняет запросы и вычисления, получает данные.
     *
     * @param cctx Контекст исполнения на стороне Celesta.
     */
    public void execute(CallContext cctx) {
        // There are two passes. The first pass runs every SQL member, so that the operand outputs
        // exist before the second pass combines them into formulae results.
        memberToData.values().forEach(d -> {
            if (d.selectCreator != null) {
                executeMemberQuery(cctx, d);
                // Rows are sorted by their base columns only, with nulls first, using the same
                // ordering that calculateOutput uses as its merge key.
                d.output.sort(new ColumnValuesComparator(this));
            }
        });
        memberToData.values().forEach(d -> {
            if (d.selectCreator == null) {
                if (getParameters().isCalculatable()) {
                    List<List<List<? extends Comparable<Object>>>> subOutputs =
                            Arrays.stream(d.member.getFormulaeValues())
                                    .map(memberToData::get).map(sd -> sd.output).collect(Collectors.toList());
                    d.output = calculateOutput(subOutputs, d.member.getFormulaeOps());
                } else {
                    // Without calc mode, formulae members are not computed and report an empty
                    // data list.
                    d.output = Collections.emptyList();
                }
            }
        });
    }

    /**
     * Opens a JdbcTemplate over the call context's connection adaptor for each query. Spring's
     * DataAccessException is rethrown as CymbalsException with the same message. execTime is set
     * in finally, so it is recorded even when the query fails.
     */
    private void executeMemberQuery(CallContext cctx, MemberData data) {
        long start = System.currentTimeMillis();
        try {
            // The SelectCreator acts as the prepared-statement creator, and each row becomes a
            // list of its column values.
            data.output = new JdbcTemplate(new CallContextDatasourceAdaptor(cctx))
                    .query(data.selectCreator, new ColumnValuesListRowMapper());
        } catch (DataAccessException ex) {
            throw new CymbalsException(ex.getMessage(), ex);
        } finally {
            data.execTime = System.currentTimeMillis() - start;
        }
    }

    /**
     * Merges the operand outputs into one row per distinct base-column tuple. Each operand gets
     * one value slot, filled from its value column or left at 0. The slots are then folded left to
     * right, with formulaeOps[k] applied between slot k and slot k+1. Example: a=[[x,5]],
     * b=[[x,2],[y,1]], ops=[SUB] gives x:[5,2]→3 and y:[0,1]→-1, in TreeMap order.
     */
    private List<List<? extends Comparable<Object>>> calculateOutput(
            List<List<List<? extends Comparable<Object>>>> subOutputs,
            Selection.Formulae[] formulaeOps) {

        ColumnValuesComparator comparator = new ColumnValuesComparator(this);
        int baseColCount = comparator.baseColCount;
        int subOutputsCount = subOutputs.size();

        // basevalues to members values map
        Map<List<? extends Comparable<Object>>, List<Number>> rows = new TreeMap<>(comparator);
        for (int i = 0; i < subOutputsCount; i++) {
            List<List<? extends Comparable<Object>>> so = subOutputs.get(i);
            for (List<? extends Comparable<Object>> soRow : so) {
                List<Number> values = rows.get(soRow);
                if (values == null) {
                    // Arrays.asList gives a fixed-size list backed by the array; set and fill work
                    // on it, but add would not.
                    values = Arrays.asList(new Number[subOutputsCount]);
                    Collections.fill(values, 0);
                    rows.put(soRow, values);
                }
                // A row with no value column leaves that operand's slot at 0.
                if (soRow.size() > baseColCount) {
                    values.set(i, (Number) soRow.get(baseColCount));
                }
            }
        }

        // members values to composite value with specified operations
        List<List<? extends Comparable<Object>>> output = new ArrayList<>(rows.size());
        rows.entrySet().forEach(row -> {
            // The key row still carries its own operand value at baseColCount, and the set call
            // below overwrites that value with the computed result.
            List<Comparable<Object>> outputRow = new ArrayList<>(baseColCount + 1);
            outputRow.addAll(row.getKey());
            // A fresh WidenCalc for each row lets each row's arithmetic widen on its own.
            WidenCalc calc = new WidenCalc();
            Number result = null;
            int i = 0;
            for (Number r : row.getValue()) {
                Number value = r != null ? r : 0;
                if (result == null) {
                    result = value;
                } else {
                    switch (formulaeOps[i++]) {
                        case ADD:
                            result = calc.add(result, value);
                            break;
                        case SUB:
                            result = calc.sub(result, value);
                            break;
                    }
                }
            }
            // In calc mode this is the member's value column, the same place where aggregate
            // values sit in SQL members' rows.
            outputRow.set(baseColCount, (Comparable<Object>) result);
            output.add(outputRow);
        });
        return output;
    }

    /**
     * Карта SQL-запросов по идентификаторам выходных members.
     */
    public Map<String, SqlData> getOutputSql() {
        // Includes only output members that have SQL, so formulae members never appear here. Keys
        // are distinct member ids, so the merge function only satisfies the toMap overload that
        // takes a map supplier.
        if (memberToOutputSql != null) {
            return memberToOutputSql;
        }
        memberToOutputSql = memberToData.values().stream()
                .filter(d -> getParameters().isOutputMember(d.member))
                .filter(d -> Objects.nonNull(d.getSql()))
                .collect(Collectors.toMap(d -> d.member.id,
                        d -> new SqlData(d.getSql()),
                        (s1, s2) -> s1,
                        LinkedHashMap::new));
        return memberToOutputSql;
    }

    /**
     * Covers every SQL member, output or not; Cymbals.select logs each entry at debug level before
     * executing.
     */
    Map<String, String> getSql() {
        if (memberToSql != null) {
            return memberToSql;
        }
        memberToSql = memberToData.values().stream()
                .filter(d -> Objects.nonNull(d.getSql()))
                .collect(Collectors.toMap(d -> d.member.id,
                        d -> d.getSql(),
                        (s1, s2) -> s1,
                        LinkedHashMap::new));
        return memberToSql;
    }

    /**
     * Карта итоговых данных по идентификаторам выходных данных.
     * Если calc=yes, то это данные, полученные из SQL с агрегцией и вычислениями.
     * Если calc=no, то это данные, полученные из SQL.
     */
    public Map<String, ?> getOutput() {
        // The first call fixes the cached result, so calling this before execute would cache null
        // data lists.
        if (memberToOutput != null) {
            return memberToOutput;
        }
        memberToOutput = memberToData.values().stream()
                .filter(d -> getParameters().isOutputMember(d.member))
                .collect(Collectors.toMap(d -> d.member.id,
                        d -> getMemberOutput(d),
                        (o1, o2) -> o1,
                        LinkedHashMap::new));
        return memberToOutput;
    }

    /**
     * The attributes list is built by the same getSelectableKeys call that chose the SQL columns,
     * so it names the leading columns of each data row. execTime appears only when requested and
     * when a query actually ran, so formulae members never carry it.
     */
    private Map<String, ?> getMemberOutput(MemberData data) {
        Map<String, Object> result = new LinkedHashMap<>(3);
        result.put(DATA_KEY, data.output);
        result.put(ATTRIBUTES_KEY, getSelectableKeys(data.member).collect(Collectors.toList()));
        if (getParameters().isIncludeExecTime() && data.execTime != null) {
            result.put(EXEC_TIME_KEY, data.execTime);
        }
        return result;
    }

    /**
     * Mutable per-member state: build fills selectCreator, execute fills output and execTime, and
     * getSql fills sql.
     */
    private static final class MemberData {

        final Selection.Member member;
        SelectCreator selectCreator;
        private String sql;
        List<List<? extends Comparable<Object>>> output;
        Long execTime;

        MemberData(Selection.Member member) {
            this.member = member;
        }

        /**
         * Renders the SelectCreator's SQL once and caches it; for formulae members it stays null.
         */
        String getSql() {
            if (sql == null && selectCreator != null) {
                sql = selectCreator.toString();
            }
            return sql;
        }

    }

    /**
     * A condition visitor that renders a Condition tree into WHERE text. Attribute ids are mapped
     * to columns of the given table, and every fragment starts with a space that toString later
     * drops.
     */
    private final class WhereClause implements Selection.ConditionVisitable {

        private final Selection.SourceTable table;
        private final Selection.Condition condition;
        /**
         * Stays null until the first toString call, which builds the text once.
         */
        private StringBuilder sb;
        /* Признак нахождения в под-условии, в котором нельзя выставлять под-под-условие. */
        private boolean isInSubcondition;

        WhereClause(Selection.SourceTable table, Selection.Condition condition) {
            this.table = table;
            this.condition = condition;
        }

        @Override
        public void visit(Selection.SingleOpCondition condition) {
            // EQUALS with a null value renders the operator as is, and a null literal value is
            // appended as the text null, giving the quoted column followed by is null.
            sb.append(" ").append(Quoter.quoteDouble(table.getAttributeColumn(condition.attribute, getVariables())));
            switch (condition.operator) {
                case EQUALS:
                    sb.append(condition.value != null ? " = " : " is ");
                    break;
                case MORE_OR_EQUALS:
                    sb.append(" >= ");
                    break;
                case LESS_OR_EQUALS:
                    sb.append(" <= ");
                    break;
                default:
                    throw new CymbalsException("Operator is not supported: " + condition.operator);
            }
            sb.append(getOperandValue(condition.operand, condition.value));
        }

        /**
         * Allows one level of nesting only. The flag is reset in finally, so a thrown error does
         * not leave the visitor stuck in sub-condition mode.
         */
        @Override
        public void visitSubcondition(Selection.Condition subCondition) {
            if (isInSubcondition) {
                throw new CymbalsException("Sub-conditions are not allowed in sub-conditions!");
            }
            isInSubcondition = true;
            try {
                Selection.ConditionVisitable.super.visitSubcondition(subCondition);
            } finally {
                isInSubcondition = false;
            }
        }

        /**
         * A VARIABLE operand names a parameter variable, whose value is single-quoted. Any other
         * operand is inserted as the literal text given.
         */
        private String getOperandValue(Selection.Operand operand, String value) {
            if (operand == Selection.Operand.VARIABLE) {
                return Quoter.quoteSingle(getVariables().getVariableValue(value));
            } else {
                return value;
            }
        }

        @Override
        public void visit(Selection.DoubleOpCondition condition) {
            sb.append(" ").append(Quoter.quoteDouble(table.getAttributeColumn(condition.attribute, getVariables())));
            switch (condition.operator) {
                case BETWEEN:
                    // Example: constant values 1 and 10 render as the quoted column followed by
                    // between 1 and 10.
                    sb.append(" between ").append(getOperandValue(condition.operand1, condition.value1))
                            .append(" and ").append(getOperandValue(condition.operand2, condition.value2));
                    break;
                default:
                    throw new CymbalsException("Operator is not supported: " + condition.operator);
            }
        }

        @Override
        public void visit(Selection.CompositeCondition condition) {
            // Parentheses are added when the composite is not the first fragment or when it is an
            // OR. So a top-level AND renders bare, while every OR and every nested composite is
            // enclosed.
            final boolean isEnclose = sb.length() > 0 || condition.operator == Selection.Operator.OR;
            if (isEnclose) {
                sb.append(" (");
            }
            Iterator<Selection.Condition> ci = condition.conditions.iterator();
            // At least one sub-condition is required; an empty list makes next() throw
            // NoSuchElementException.
            ci.next().accept(this);
            while (ci.hasNext()) {
                switch (condition.operator) {
                    case AND:
                        sb.append(" and");
                        break;
                    case OR:
                        sb.append(" or");
                        break;
                    default:
                        throw new CymbalsException("Operator is not supported: " + condition.operator);
                }
                ci.next().accept(this);
            }
            if (isEnclose) {
                sb.append(")");
            }
        }

        @Override
        public String toString() {
            if (sb == null) {
                sb = new StringBuilder();
                condition.accept(this);
            }
            // Drops the single leading space that every fragment starts with.
            return sb.substring(1);
        }

        @Override
        public Selection.VariableParametersProvider getVariables() {
            // Variable values come from the enclosing query's effective parameters.
            return SelectionQuery.this.getParameters();
        }

    }

    /**
     * Maps each result row to a list of its column values, in SELECT order, using Spring's
     * JdbcUtils type mapping.
     */
    private static final class ColumnValuesListRowMapper implements RowMapper<List<? extends Comparable<Object>>> {
        @Override
        public List<? extends Comparable<Object>> mapRow(ResultSet rs, int rowNum) throws SQLException {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            List<Comparable<Object>> values = new ArrayList<>(columnCount);
            for (int i = 1; i <= columnCount; i++) {
                @SuppressWarnings("unchecked")
                Comparable<Object> value = (Comparable<Object>) JdbcUtils.getResultSetValue(rs, i);
                values.add(value);
            }
            return values;
        }
    }

    /**
     * Compares rows only on their first baseColCount columns, so rows that differ only in value
     * columns compare equal. This is what lets the TreeMap in calculateOutput merge them. A null
     * sorts before any non-null value: for example, [a,null] versus [a,b] gives -1.
     */
    static final class ColumnValuesComparator implements Comparator<List<? extends Comparable<Object>>> {

        final int baseColCount;

        /**
         * The count of base attributes equals the number of leading key columns in calc mode.
         */
        private ColumnValuesComparator(SelectionQuery query) {
            this((int) query.selection.getAttributes().values().stream()
                    .filter(query.getParameters()::isAttributeBase).count());
        }

        ColumnValuesComparator(int baseColCount) {
            this.baseColCount = baseColCount;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compare(List<? extends Comparable<Object>> colValues1, List<? extends Comparable<Object>> colValues2) {
            for (int i = 0; i < baseColCount; i++) {
                Comparable<Object> cv1 = colValues1.get(i);
                Comparable<Object> cv2 = colValues2.get(i);
                if (cv1 != null && cv2 != null) {
                    int cmp = cv1.compareTo(cv2);
                    if (cmp != 0) {
                        return cmp;
                    }
                } else {
                    // When both values are null, the loop moves on to the next column.
                    if (cv2 != null) {
                        return -1;
                    }
                    if (cv1 != null) {
                        return 1;
                    }
                }
            }
            return 0;
        }

    }

    /**
     * A Number calculator whose working type only widens, in the order Integer, Long, BigDecimal,
     * Double, as operands are seen. Example: add(2, 3L) gives Long 5, and later calls on the same
     * instance keep at least Long. Number types outside these four never raise the working type.
     * Integer and Long arithmetic wraps on overflow as Java primitives do.
     */
    static final class WidenCalc {

        /**
         * Each instance starts in int arithmetic.
         */
        private Class<? extends Number> calcToClass = Integer.class;

        public Number add(Number value1, Number value2) {
            widenCalcToClass(value1.getClass());
            widenCalcToClass(value2.getClass());
            if (calcToClass == Integer.class) {
                return value1.intValue() + value2.intValue();
            } else if (calcToClass == Long.class) {
                return value1.longValue() + value2.longValue();
            } else if (calcToClass == BigDecimal.class) {
                return castToBigDecimal(value1).add(castToBigDecimal(value2));
            } else if (calcToClass == Double.class) {
                return value1.doubleValue() + value2.doubleValue();
            } else {
                throw new UnsupportedOperationException(String.format("Operation 'add' undefined for %s class!",
                        calcToClass.getSimpleName()));
            }
        }

        public Number sub(Number value1, Number value2) {
            widenCalcToClass(value1.getClass());
            widenCalcToClass(value2.getClass());
            if (calcToClass == Integer.class) {
                return value1.intValue() - value2.intValue();
            } else if (calcToClass == Long.class) {
                return value1.longValue() - value2.longValue();
            } else if (calcToClass == BigDecimal.class) {
                return castToBigDecimal(value1).subtract(castToBigDecimal(value2));
            } else if (calcToClass == Double.class) {
                return value1.doubleValue() - value2.doubleValue();
            } else {
                throw new UnsupportedOperationException(String.format("Operation 'add' undefined for %s class!",
                        calcToClass.getSimpleName()));
            }
        }

        private void widenCalcToClass(Class<? extends Number> numClass) {
            // Switches only to a strictly higher priority, so a Long never drops back to Integer.
            if (calcToClass != numClass && getWidenPriority(calcToClass) < getWidenPriority(numClass)) {
                calcToClass = numClass;
            }
        }

        private int getWidenPriority(Class<? extends Number> numClass) {
            if (numClass == Integer.class) return 0;
            if (numClass == Long.class) return 1;
            if (numClass == BigDecimal.class) return 2;
            if (numClass == Double.class) return 3;
            return -1;
        }

        /**
         * Used only in BigDecimal mode. Integer and Long are converted exactly, while any other
         * non-BigDecimal type throws ClassCastException.
         */
        private BigDecimal castToBigDecimal(Number value) {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else if (value instanceof Long) {
                return new BigDecimal(value.longValue());
            } else if (value instanceof Integer) {
                return new BigDecimal(value.intValue());
            } else {
                throw new ClassCastException(String.format("Cannot cast %s to BigDecimal!",
                        value.getClass().getSimpleName()));
            }
        }

    }

}
