/*
 * Parses a selection definition, given as YAML text or an already-loaded map, into the attributes,
 * variables, source tables, calculated members and parameters held by one Selection instance.
 * Parsing runs in a fixed order: schema check, model, default and overriding parameters, then
 * calculation. Later sections validate their references against maps filled by earlier ones.
 * Members, source tables and single- and two-operand conditions are inner classes that read the
 * enclosing instance's maps, so name checks resolve against the selection that built them.
 * Conditions form a tree visited through ConditionVisitable, where variable operands are resolved
 * against a VariableParametersProvider at visit time and may be swapped for freshly built
 * conditions.
 */
package ru.brivaren.cymbals;

import static java.lang.String.format;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.brivaren.cymbals.data.ModelMetaData;
import ru.brivaren.cymbals.data.ModelMetaData.AttributeMetaData;
import ru.brivaren.cymbals.data.ModelMetaData.MemberMetaData;
import ru.brivaren.cymbals.exception.CymbalsException;
import ru.brivaren.cymbals.utils.Quoter;
import ru.brivaren.cymbals.utils.Serializer;

final class Selection {
	/**
	 * Only these exact lowercase strings are read as booleans by getBooleanValue; other strings
	 * yield null rather than false.
	 */
	static final String YES_CONST = "yes";
	static final String NO_CONST = "no";

	/**
	 * Schema identifiers accepted by parseMeta; either one passes, anything else aborts parsing.
	 */
	private static final String CYMBALS_SELECTION_SCHEME_ID = "http://schemes.example/cymbals/calc-scheme/ver-0.2";
	private static final String CYMBALS_SELECTION_SCHEME_ID_OLD = "http://schemes.example/cymbals/calc-scheme/ver-0.1";

	private static final String META_SECTION = "meta";
	private static final String ID_KEY = "id";
	private static final String SCHEMA_KEY = "schema";

	private static final String DEFAULT_PARAMS_SECTION = "defaultParams";
	static final String PARAMS_SECTION = "params";
	static final String VARIABLES_SECTION = "variables";
	static final String CALC_TYPE_KEY = "calc";
	private static final String TEST_TYPE_KEY = "test";
	private static final String BASE_ATTRIBUTES_KEY = "baseAttributes";
	private static final String SHOW_KEYS_KEY = "showKeys";
	private static final String CONDITIONS_KEY = "conditions";
	static final String OUTPUT_MEMBERS_KEY = "outputMembers";
	private static final String INCLUDE_EXEC_TIME_KEY = "includeExecTime";
	private static final String OUTPUT_TYPE_KEY = "outputType";

	private static final String MODEL_SECTION = "model";
	private static final String ATTRIBUTE_SECTION = "attribute";
	private static final String BASE_KEY = "base";
	private static final String SHOW_AS_KEY = "showAs";
	private static final String VARIABLE_SECTION = "variable";
	private static final String SOURCE_TABLE_SECTION = "sourceTable";
	private static final String NAME_KEY = "name";
	private static final String SHOW_KEY_SECTION = "showKey";
	private static final String MAPPING_SECTION = "mapping";
	private static final String CALCULATION_SECTION = "calculation";
	private static final String MEMBER_SECTION = "member";
	static final String SOURCE_TABLE_KEY = "sourceTable";
	private static final String OUTPUT_KEY = "output";
	private static final String CONDITION_SECTION = "condition";
	private static final String AT_KEY = "at";
	private static final String EQ_KEY = "e";
	private static final String MORE_EQ_KEY = "me";
	private static final String LESS_EQ_KEY = "le";
	private static final String FORMULAE_KEY = "formulae";

	/**
	 * A mapped column beginning with this prefix names a variable whose value supplies the real
	 * column at query time, e.g. "$period" refers to variable period.
	 */
	private static final String VARIABLE_PREFIX = "$";
	/**
	 * Aggregate value meaning all rows; only count accepts it, and it produces an empty value
	 * array.
	 */
	private static final String AGGREGATE_ALL = "*";
	/**
	 * Equality value standing for null: createEqCondition turns it into a null value with a null
	 * operand.
	 */
	private static final String NULL_KEYWORD = "$null$";

	/**
	 * Parameters from the defaultParams section, or an empty Parameters when that section is
	 * absent.
	 */
	private Parameters defaultParameters;
	/**
	 * Effective parameters: the params section laid over the defaults field by field, or the
	 * defaults themselves when params is absent.
	 */
	private Parameters parameters;

	/**
	 * Variables declared in the model, plus any names first seen in a parameters variables
	 * section, which are registered with the undefined type.
	 */
	private Map<String, Variable> variables = new HashMap<>();
	/**
	 * Insertion-ordered so metadata and iteration follow declaration order.
	 */
	private Map<String, Attribute> attributes = new LinkedHashMap<>();
	private Map<String, SourceTable> sourceTables = new HashMap<>();
	/**
	 * Insertion order is acceptance order in parseCalculation, so a formulae member always comes
	 * after every member it references.
	 */
	private Map<String, Member> members = new LinkedHashMap<>();

	private Selection() {}

	Parameters getDefaultParameters() {
		return defaultParameters;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public Map<String, Member> getMembers() {
		return members;
	}

	public Map<String, SourceTable> getSourceTables() {
		return sourceTables;
	}

	public Map<String, Attribute> getAttributes() {
		return attributes;
	}

	public Map<String, Variable> getVariables() {
		return variables;
	}

	/**
	 * Wraps a YAML parse failure in CymbalsException; a null model is replaced by an empty map,
	 * which then fails in parseSelection because the meta section is missing.
	 */
	@SuppressWarnings("unchecked")
	static Selection parseYaml(String selectionYaml) {
		Map<String, ?> selectionModel;
		try {
			selectionModel = Serializer.yamlToModel(selectionYaml);
			if (selectionModel == null)
				selectionModel = Collections.emptyMap();
		} catch (IOException ex) {
			throw new CymbalsException("Selection YAML is malformed!", ex);
		}
		return parse(selectionModel);
	}

	/**
	 * Parsing fills a fresh instance, so when any check throws, no partly parsed selection is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	static Selection parse(Map<String, ?> selectionModel) {
		final Selection selection = new Selection();
		selection.parseSelection(selectionModel);
		return selection;
	}

	/**
	 * The model must be parsed before parameters and calculation, because conditions, mappings and
	 * members check attribute, variable and source table ids against the maps filled there. The
	 * meta, model and calculation sections are mandatory; both parameter sections are optional.
	 */
	@SuppressWarnings("unchecked")
	private void parseSelection(Map<String, ?> selectionModel) {
		if (selectionModel.containsKey(META_SECTION))
			parseMeta((Map<String, ?>) selectionModel.get(META_SECTION));
		else
			throw new CymbalsException("Section not found: " + META_SECTION);

		if (selectionModel.containsKey(MODEL_SECTION))
			parseModel((Map<String, ?>) selectionModel.get(MODEL_SECTION));
		else
			throw new CymbalsException("Section not found: " + MODEL_SECTION);

		if (selectionModel.containsKey(DEFAULT_PARAMS_SECTION)) {
			defaultParameters = parseParameters((Map<String, ?>) selectionModel.get(DEFAULT_PARAMS_SECTION), false);
		} else {
			defaultParameters = new Parameters();
		}
		if (selectionModel.containsKey(PARAMS_SECTION)) {
			Parameters parameters = parseParameters((Map<String, ?>) selectionModel.get(PARAMS_SECTION), false);
			// Example: defaults {calc: yes, showKeys: no} with params {showKeys: yes} give calc
			// true from the defaults and showKeys true from params.
			this.parameters = defaultParameters.createOverridedBy(parameters);
		} else {
			this.parameters = defaultParameters;
		}

		if (selectionModel.containsKey(CALCULATION_SECTION))
			parseCalculation((Map<String, ?>) selectionModel.get(CALCULATION_SECTION));
		else
			throw new CymbalsException("Section not found: " + CALCULATION_SECTION);
	}

	private void parseMeta(Map<String, ?> metaModel) {
		// String.valueOf turns a missing schema into the text "null", so lastIndexOf finds no
		// slash, substring(0) keeps the whole text and the error reports version null.
		final String schema = String.valueOf(metaModel.get(SCHEMA_KEY));
		if (!CYMBALS_SELECTION_SCHEME_ID.equals(schema) && !CYMBALS_SELECTION_SCHEME_ID_OLD.equals(schema)) {
			final int i = schema.lastIndexOf('/');
			final String version = schema.substring(i + 1);
			throw new CymbalsException("Selection version is not supported: " + version);
		}
	}

	/**
	 * Entry point for parameters supplied from outside the selection: every variable name must
	 * already be declared, unlike the selection's own parameter sections, which may introduce new
	 * names.
	 */
	Parameters parseParameters(Map<String, ?> parametersModel) {
		return parseParameters(parametersModel, true);
	}

	/**
	 * Builds display metadata keyed by id, in the same order as members and attributes; the merge
	 * function keeps the first entry, though the map keys are already unique.
	 */
	public ModelMetaData getModelMetaData() {
		final Map<String, MemberMetaData> members = getMembers().values().stream()
				.collect(toMap(
						m -> m.id,
						m -> new MemberMetaData(m.getShowAs(), m.getAggregateText(), m.getFormulaeText()),
						(m1, m2) -> m1,
						LinkedHashMap::new));
		final Map<String, AttributeMetaData> attributes = getAttributes().values().stream()
				.collect(toMap(
						a -> a.id,
						a -> new AttributeMetaData(a.getShowAs()),
						(a1, a2) -> a1,
						LinkedHashMap::new));
		return new ModelMetaData(members, attributes);
	}

	/**
	 * Each key left out stays null in the result, so createOverridedBy can tell an absent value
	 * from an explicit one and fall back to the defaults.
	 */
	@SuppressWarnings("unchecked")
	private Parameters parseParameters(Map<String, ?> parametersModel, boolean isCheckVariableExists) {
		final Parameters params = new Parameters();
		Optional.ofNullable(getBooleanValue(parametersModel.get(CALC_TYPE_KEY)))
				.ifPresent(v -> params.isCalculatable = v);
		Optional.ofNullable(getBooleanValue(parametersModel.get(TEST_TYPE_KEY)))
				.ifPresent(v -> params.isTestable = v);

		// Accepts either a comma-separated string, e.g. "region, year" giving {region, year}, or a
		// list of maps whose id entries are collected, skipping entries without an id.
		if (parametersModel.containsKey(BASE_ATTRIBUTES_KEY)) {
			final Set<String> baseAttributes = new HashSet<>();
			final Object value = parametersModel.get(BASE_ATTRIBUTES_KEY);
			if (value instanceof String)
				Arrays.stream(((String) value).split(","))
						.map(String::trim)
						.forEach(baseAttributes::add);
			else if (value != null)
				((List<Map<String, String>>) value).stream()
						.map(m -> m.get(ID_KEY))
						.filter(Objects::nonNull)
						.forEach(baseAttributes::add);
			params.baseAttributes = Collections.unmodifiableSet(baseAttributes);
		}

		Optional.ofNullable(getBooleanValue(parametersModel.get(SHOW_KEYS_KEY)))
				.ifPresent(v -> params.isShowKeys = v);

		// Conditions are collected per attribute, so a later entry for the same attribute replaces
		// an earlier one. The survivors are folded left into nested ANDs, which CompositeCondition
		// flattens, e.g. three attributes give one AND of three.
		if (parametersModel.containsKey(CONDITIONS_KEY)) {
			Map<String, Condition> conditions = new LinkedHashMap<>();
			((List<Map<String, ?>>) parametersModel.get(CONDITIONS_KEY))
				.forEach(m -> parseCondition(m, conditions));
			params.condition = conditions.values().stream().reduce(null , (c1, c2) -> c1 != null ? createAndCondition(c1, c2) : c2);
		}

		if (parametersModel.containsKey(OUTPUT_MEMBERS_KEY)) {
			final Set<String> outputMembers = new HashSet<>();
			final Object value = parametersModel.get(OUTPUT_MEMBERS_KEY);
			if (value instanceof String)
				Arrays.stream(((String) value).split(","))
						.map(String::trim)
						.forEach(outputMembers::add);
			else if (value != null)
				((List<Map<String, String>>) value).stream()
						.map(m -> m.get(ID_KEY))
						.filter(Objects::nonNull)
						.forEach(outputMembers::add);
			params.outputMembers = Collections.unmodifiableSet(outputMembers);
		}

		Optional.ofNullable(getBooleanValue(parametersModel.get(INCLUDE_EXEC_TIME_KEY)))
				.ifPresent(v -> params.isIncludeExecTime = v);

		Optional.ofNullable(getEnumValue(parametersModel.get(OUTPUT_TYPE_KEY), OutputType.class))
				.ifPresent(v -> params.outputType = v);

		// Variables are read after conditions, so a variable operand in this section's conditions
		// must already be declared elsewhere. Each value is stored as text via Objects.toString,
		// and null stays null.
		if (parametersModel.containsKey(VARIABLES_SECTION)) {
			final Map<String, String> variables = new HashMap<>();
			((Map<String, ?>) parametersModel.get(VARIABLES_SECTION)).entrySet()
					.forEach(e -> {
						final String name = e.getKey();
						final Object value = e.getValue();
						// With checking on, an unknown name aborts; otherwise computeIfAbsent
						// registers it as a new undefined-type variable so later conditions and
						// mappings may reference it.
						if (isCheckVariableExists)
							checkVariableExists(name);
						this.variables.computeIfAbsent(name, Variable::new);
						variables.put(name, Objects.toString(value, null));
					});
			params.variables = Collections.unmodifiableMap(variables);
		}

		return params;
	}

	private void checkVariableExists(String name) {
		if (!variables.containsKey(name))
			throw new CymbalsException("Variable not found: " + name);
	}

	/**
	 * Attributes come first because source table mappings validate attribute names, and variables
	 * must precede source tables so that "$name" mappings can be checked.
	 */
	@SuppressWarnings("unchecked")
	private void parseModel(Map<String, ?> modelModel) {
		if (modelModel.containsKey(ATTRIBUTE_SECTION))
			((List<Map<String, ?>>) modelModel.get(ATTRIBUTE_SECTION))
				.forEach(this::parseAttribute);
		else
			throw new CymbalsException("Section not found: " + ATTRIBUTE_SECTION);
		if (modelModel.containsKey(VARIABLE_SECTION))
			((List<Map<String, ?>>) modelModel.get(VARIABLE_SECTION))
					.forEach(this::parseVariable);
		if (modelModel.containsKey(SOURCE_TABLE_SECTION))
			((List<Map<String, ?>>) modelModel.get(SOURCE_TABLE_SECTION))
					.forEach(this::parseSourceTable);
		else
			throw new CymbalsException("Section not found: " + SOURCE_TABLE_SECTION);
	}

	/**
	 * Rejects a repeated id; a base value other than true or "yes", including a missing one, makes
	 * the attribute non-base.
	 */
	private void parseAttribute(Map<String, ?> attributeModel) {
		final String id = (String) attributeModel.get(ID_KEY);
		if (attributes.containsKey(id))
			throw new CymbalsException("Duplicate attribute encountered: " + id);
		final Boolean isBase = getBooleanValue(attributeModel.get(BASE_KEY));
		final Attribute attribute = new Attribute(id, isBase == Boolean.TRUE);
		attribute.showAs = (String) attributeModel.get(SHOW_AS_KEY);
		attributes.put(id, attribute);
	}

	/**
	 * Only the first entry of each variable item is read, e.g. {period: date} declares period with
	 * type date; an unknown type name makes Enum.valueOf throw IllegalArgumentException.
	 */
	private void parseVariable(Map<String, ?> variableModel) {
		variableModel.entrySet().stream()
			.findFirst()
			.ifPresent(
				e -> variables
					.computeIfAbsent(e.getKey(), Variable::new)
					.setType(getEnumValue(e.getValue(), VariableType.class))
			);
	}

	/**
	 * Mappings are added before show keys because addShowKeyColumn looks show key columns up among
	 * the mapped columns; the table is registered only after all its mappings validate.
	 */
	@SuppressWarnings("unchecked")
	private void parseSourceTable(Map<String, ?> sourceTableModel) {
		final String id = (String) sourceTableModel.get(ID_KEY);
		final String name = (String) sourceTableModel.get(NAME_KEY);
		if (sourceTables.containsKey(id))
			throw new CymbalsException("Duplicate source table encountered: " + id);
		final SourceTable sourceTable = new SourceTable(id, name);
		if (sourceTableModel.containsKey(MAPPING_SECTION)) {
			((Map<String, String>) sourceTableModel.get(MAPPING_SECTION)).entrySet()
					.forEach(e -> sourceTable.addMapping(e.getKey(), e.getValue()));
			if (sourceTableModel.containsKey(SHOW_KEY_SECTION))
				((List<String>) sourceTableModel.get(SHOW_KEY_SECTION))
						.forEach(sourceTable::addShowKeyColumn);
			sourceTables.put(id, sourceTable);
		} else
			throw new CymbalsException("Section not found: " + SOURCE_TABLE_SECTION);
	}

	/**
	 * Members are parsed in repeated passes over a working copy of the list, and each pass
	 * re-parses the still pending sections, discarding rejected Member objects. Example: with B =
	 * A + C declared before C, pass one accepts A and C and pass two accepts B. With B = C and C =
	 * B, no pass makes progress and the error lists B and C.
	 */
	@SuppressWarnings("unchecked")
	private void parseCalculation(Map<String, ?> calculationMap) {
		final List<Map<String, ?>> memberSections = ((List<Map<String, ?>>) calculationMap.get(MEMBER_SECTION))
				.stream().collect(toCollection(LinkedList::new));
		// Formulae members are accepted only after all their operands; a pass without progress means a cycle
		while (!memberSections.isEmpty()) {
			final int beforeCount = memberSections.size();
			final Iterator<Map<String, ?>> memberSectionIterator = memberSections.iterator();
			while (memberSectionIterator.hasNext()) {
				Member member = parseMember(memberSectionIterator.next());
				// Non-formulae members are accepted at once; the duplicate check in parseMember
				// only sees members already accepted.
				if (!member.isFormulae() || members.keySet().containsAll(Arrays.asList(member.getFormulaeValues()))) {
					members.put(member.id, member);
					memberSectionIterator.remove();
				}
			}
			// Equal sizes mean no section was accepted in this pass; the leftovers are re-parsed
			// only to obtain their ids for the message.
			if (beforeCount <= memberSections.size()) {
				throw new CymbalsException("Formulae members contain cyclic dependencies: "
						+ memberSections.stream().map(this::parseMember).map(m -> m.id).collect(Collectors.toList()));
			}
		}
	}

	/**
	 * Output defaults to true when missing or not a recognised boolean. A formulae member skips
	 * source table, aggregates and conditions entirely; any other member must name an existing
	 * source table.
	 */
	private Member parseMember(Map<String, ?> memberModel) {
		final String id = (String) memberModel.get(ID_KEY);
		if (members.containsKey(id))
			throw new CymbalsException("Duplicate member encountered: " + id);
		final Member member = new Member(id);
		member.setOutput(
				Optional.ofNullable(getBooleanValue(memberModel.get(OUTPUT_KEY)))
						.orElse(true));
		member.showAs = (String) memberModel.get(SHOW_AS_KEY);
		if (memberModel.containsKey(FORMULAE_KEY)) {
			member.setFormulae((String) memberModel.get(FORMULAE_KEY));
		} else {
			member.setSourceTable((String) memberModel.get(SOURCE_TABLE_KEY));
			// Aggregates are found by keys equal to the enum names count, countDistinct and sum; a
			// second one fails, so a member has at most one.
			for (Aggregate a : Aggregate.values()) {
				final String aggregateValue = (String) memberModel.get(a.name());
				if (aggregateValue != null) {
					if (member.getAggregate() != null)
						throw new CymbalsException("More than one aggregate encountered: " + a);
					member.setAggregate(a, aggregateValue);
				}
			}
			// Conditions are keyed by attribute, so a repeated attribute keeps only its last
			// entry; each survivor is then ANDed into the member's condition through addCondition.
			if (memberModel.containsKey(CONDITION_SECTION)) {
				Map<String, Condition> attributeConditions = new LinkedHashMap<>();
				((List<Map<String, ?>>) memberModel.get(CONDITION_SECTION))
					.forEach(m -> parseCondition(m, attributeConditions));
				attributeConditions.values().forEach(c -> member.addCondition(c));
			}
		}
		return member;
	}

	/**
	 * Two forms are accepted. The first is {at: attr, e: v, me: lo, le: hi}, where every present
	 * operator is ANDed, e.g. me 10 with le 20 gives AND(>= 10, <= 20). The second is the
	 * shorthand {attr: value}, whose first entry becomes an equality built by parseEqCondition.
	 */
	private void parseCondition(Map<String, ?> conditionModel, Map<String, Condition> conditionsCollector) {
		if (conditionModel.containsKey(AT_KEY)) {
			String attribute = (String) conditionModel.get(AT_KEY);
			if (!attributes.containsKey(attribute))
				throw new CymbalsException("Attribute not found: " + attribute);

			List<Condition> conditions = new ArrayList<>();
			Optional.ofNullable(conditionModel.get(EQ_KEY)).ifPresent(v ->
					conditions.add(parseEqCondition(attribute, v.toString())));
			Optional.ofNullable(conditionModel.get(MORE_EQ_KEY)).ifPresent(v ->
					conditions.add(createMoreOrEqCondition(attribute, v.toString())));
			Optional.ofNullable(conditionModel.get(LESS_EQ_KEY)).ifPresent(v ->
					conditions.add(createLessOrEqCondition(attribute, v.toString())));
			if (conditions.isEmpty())
				throw new CymbalsException("Attribute conditions are absent: " + attribute);

			conditionsCollector.put(attribute, createAndCondition(conditions));
		} else {
			// Only the first entry of the shorthand map is used, and its attribute must already
			// exist in the model.
			conditionModel.entrySet().stream().findFirst().ifPresent(
				c -> {
					final String attribute = c.getKey();
					final Object value = c.getValue();
					if (!attributes.containsKey(attribute))
						throw new CymbalsException("Attribute not found: " + attribute);

					conditionsCollector.put(attribute, parseEqCondition(attribute, value.toString()));
			});
		}
	}

	/**
	 * A '|' takes precedence: "'A' | 'B'" splits into an OR of two equalities. Otherwise commas
	 * decide: one value is an equality, two values such as "1, 5" form a BETWEEN, and three or
	 * more fail.
	 */
	private Condition parseEqCondition(String attribute, String value) {
		String[] values = Arrays.stream(tokenizeConditionValue(value, "\\|")).toArray(String[]::new);
		if (values.length >= 2) {
			List<Condition> eqs = Arrays.stream(values).map(String::trim)
					.map(tv -> createEqCondition(attribute, tv))
					.collect(toList());
			return createOrCondition(eqs);
		}
		values = tokenizeConditionValue(value);
		if (values.length == 1)
			return createEqCondition(attribute, values[0]);
		else if (values.length == 2)
			return createBetweenCondition(attribute, values[0], values[1]);
		else
			throw new CymbalsException("Amount of operand values exceeds 2: " + value);
	}

	private String[] tokenizeConditionValue(String value) {
		return tokenizeConditionValue(value, ",");
	}

	private String[] tokenizeConditionValue(String value, String delimRegex) {
		return Arrays.stream(value.split(delimRegex)).map(String::trim).toArray(String[]::new);
	}

	private SingleOpCondition createEqCondition(String attribute, String value) {
		if (NULL_KEYWORD.equals(value)) {
			value = null;
		}
		return new SingleOpCondition(Operator.EQUALS, attribute, getOperand(value), value);
	}

	/**
	 * Classification order matters. Anything Double.parseDouble accepts, e.g. "42" or "1e3", is
	 * numeric. Text containing '|' or ',' is an expression, and text wrapped in single quotes such
	 * as "'EU'" is a literal. Any other text, e.g. "region", is treated as a variable name, which
	 * the condition constructors then require to be declared.
	 */
	private Operand getOperand(String value) {
		if (value == null) return null;
		try {
			Double.parseDouble(value);
			return Operand.NUM_LITERAL;
		} catch (NumberFormatException e) {
			if (value.indexOf('|') >= 0 || value.indexOf(',') >= 0)
				return Operand.EXPRESSION;
			else if (value.startsWith("'") && value.endsWith("'"))
				return Operand.LITERAL;
			else
				return Operand.VARIABLE;
		}
	}

	private SingleOpCondition createMoreOrEqCondition(String attribute, String value) {
		return new SingleOpCondition(Operator.MORE_OR_EQUALS, attribute, getOperand(value), value);
	}

	private SingleOpCondition createLessOrEqCondition(String attribute, String value) {
		return new SingleOpCondition(Operator.LESS_OR_EQUALS, attribute, getOperand(value), value);
	}

	private DoubleOpCondition createBetweenCondition(String attribute, String value1, String value2) {
		return new DoubleOpCondition(Operator.BETWEEN, attribute,
				getOperand(value1), value1, getOperand(value2), value2);
	}

	/**
	 * Zero conditions give null, one is returned as is, and two or more are wrapped, since
	 * CompositeCondition rejects fewer than two.
	 */
	private Condition createAndCondition(List<Condition> conditions) {
		return conditions.size() >= 2 ? new CompositeCondition(Operator.AND, conditions) :
				conditions.size() == 1 ? conditions.get(0) : null;
	}

	private CompositeCondition createAndCondition(Condition condition1, Condition condition2) {
		return new CompositeCondition(Operator.AND, Arrays.asList(condition1, condition2));
	}

	private Condition createOrCondition(List<Condition> conditions) {
		return conditions.size() >= 2 ? new CompositeCondition(Operator.OR, conditions) :
				conditions.size() == 1 ? conditions.get(0) : null;
	}

	/**
	 * Matching is exact and case-sensitive: a real Boolean, or the strings "yes" and "no".
	 * Anything else, such as "true" or a number, yields null so callers keep their default.
	 */
	static Boolean getBooleanValue(Object value) {
		if (value == null)
			return null;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String) {
			final String strValue = (String) value;
			if (YES_CONST.equals(strValue))
				return true;
			else if (NO_CONST.equals(strValue))
				return false;
		}
		return null;
	}

	/**
	 * A non-string value fails the cast with ClassCastException, and an unknown name makes
	 * Enum.valueOf throw IllegalArgumentException; null passes through as null.
	 */
	static <T extends Enum<T>> T getEnumValue(Object value, Class<T> enumType) {
		if (value == null)
			return null;
		return Enum.valueOf(enumType, (String) value);
	}

	/**
	 * Holds optional settings where null means not set. The getters supply defaults: true for the
	 * flags, YAML for the output type, and empty collections. createOverridedBy layers one
	 * instance over another.
	 */
	public static class Parameters implements VariableParametersProvider {
		private Boolean isCalculatable;
		private Boolean isTestable;
		private Boolean isShowKeys;
		private Set<String> baseAttributes;
		private Condition condition;
		private Set<String> outputMembers;
		private Boolean isIncludeExecTime;
		private OutputType outputType;
		private Map<String, String> variables;

		/**
		 * Each field of byParams wins when non-null; otherwise this instance's value is kept, so
		 * an absent key in params never clears a default.
		 */
		Parameters createOverridedBy(Parameters byParams) {
			Parameters params = new Parameters();
			params.isCalculatable = Optional.ofNullable(byParams.isCalculatable).orElse(isCalculatable);
			params.isTestable = Optional.ofNullable(byParams.isTestable).orElse(isTestable);
			params.isShowKeys = Optional.ofNullable(byParams.isShowKeys).orElse(isShowKeys);
			params.baseAttributes = Optional.ofNullable(byParams.baseAttributes).orElse(baseAttributes);
			params.condition = Optional.ofNullable(byParams.condition).orElse(condition);
			params.outputMembers = Optional.ofNullable(byParams.outputMembers).orElse(outputMembers);
			params.isIncludeExecTime = Optional.ofNullable(byParams.isIncludeExecTime).orElse(isIncludeExecTime);
			params.outputType = Optional.ofNullable(byParams.outputType).orElse(outputType);
			params.variables = createVariablesOverridedBy(byParams.variables);
			return params;
		}

		/**
		 * Variables merge key by key instead of replacing the whole map, e.g. defaults {from: 1,
		 * to: 2} with {to: 3} give {from: 1, to: 3}. When only one side has variables, its map is
		 * returned unchanged.
		 */
		private Map<String, String> createVariablesOverridedBy(Map<String, String> byVars) {
			if (this.variables != null && byVars != null) {
				final Map<String, String> variables = new HashMap<>(this.variables);
				variables.putAll(byVars);
				return Collections.unmodifiableMap(variables);
			} else if (byVars != null) {
				return byVars;
			} else if (this.variables != null) {
				return this.variables;
			}
			return null;
		}

		public boolean isCalculatable() {
			return isCalculatable != null ? isCalculatable : true;
		}

		public boolean isTestable() {
			return isTestable != null ? isTestable : true;
		}

		public boolean isShowKeys() {
			return isShowKeys != null ? isShowKeys : true;
		}

		public Set<String> getBaseAttributes() {
			return baseAttributes != null ? baseAttributes : Collections.emptySet();
		}

		public Condition getCondition() {
			return condition;
		}

		public Set<String> getOutputMembers() {
			return outputMembers != null ? outputMembers : Collections.emptySet();
		}

		public boolean isIncludeExecTime() {
			return isIncludeExecTime != null ? isIncludeExecTime : true;
		}

		public OutputType getOutputType() {
			return outputType != null ? outputType : OutputType.YAML;
		}

		public Map<String, String> getVariables() {
			return variables != null ? variables : Collections.emptyMap();
		}

		@Override
		public String getVariableValue(String variableName) {
			return getVariables().get(variableName);
		}

		/**
		 * An attribute counts as base only if the model marks it so. An empty baseAttributes set
		 * keeps every model base attribute; a non-empty set narrows them to the listed ids.
		 */
		boolean isAttributeBase(Attribute attribute) {
			if (!attribute.isBase)
				return false;
			return getBaseAttributes().isEmpty() || getBaseAttributes().contains(attribute.id);
		}

		/**
		 * A non-empty outputMembers set decides alone and ignores the member's own output flag;
		 * with an empty set, the flag decides.
		 */
		boolean isOutputMember(Member member) {
			if (!getOutputMembers().isEmpty())
				return getOutputMembers().contains(member.id);
			return member.isOutput;
		}
	}

	public enum OutputType {
		YAML, JSON
	}

	public static class Attribute {
		public final String id;
		public final boolean isBase;
		private String showAs;

		/**
		 * baseAttributes and aggregate values are split on commas and trimmed, so an id containing
		 * a comma or a space could not be matched after splitting.
		 */
		Attribute(String id, boolean isBase) {
			if (id.contains(" ") || id.contains(","))
				throw new CymbalsException("Attribute id is malformed: " + id);
			this.id = id;
			this.isBase = isBase;
		}

		public String getShowAs() {
			return showAs;
		}

		@Override
		public String toString() {
			return "Attribute [id=" + id + ", isBase=" + isBase + "]";
		}
	}

	public enum VariableType {
		undefined,
		date
	}

	@SuppressWarnings("unused")
	public static class Variable {
		public final String name;
		/**
		 * Stays undefined unless the model's variable section gives a type.
		 */
		private VariableType type = VariableType.undefined;

		Variable(String name) {
			this.name = name;
		}

		public VariableType getType() {
			return type;
		}

		public Variable setType(VariableType type) {
			this.type = type;
			return this;
		}

		@Override
		public String toString() {
			return "Variable [name=" + name + ", type=" + type + "]";
		}
	}

	/**
	 * Inner class, so its mapping and show key checks read the enclosing selection's attributes
	 * and variables.
	 */
	public class SourceTable {
		public final String id;
		public final String name;
		private Map<String, String> attributeToColumnMap = new LinkedHashMap<>();
		private Set<String> showKeyColumns = new LinkedHashSet<>();

		SourceTable(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The attribute must exist in the model, and a "$name" column must name a declared
		 * variable; the actual column is resolved only in getAttributeColumn.
		 */
		void addMapping(String attribute, String column) {
			if (!attributes.containsKey(attribute))
				throw new CymbalsException("Mapping attribute doesn't exist: " + attribute);
			if (column.startsWith(VARIABLE_PREFIX)) {
				final String variable = column.substring(VARIABLE_PREFIX.length());
				if (!variables.containsKey(variable))
					throw new CymbalsException("Mapping variable doesn't exist: " + variable);
			}
			attributeToColumnMap.put(attribute, column);
		}

		public List<String> getMappedAttributes() {
			return new ArrayList<>(attributeToColumnMap.keySet());
		}

		/**
		 * A plain column is returned as mapped. A "$name" column is replaced by whatever the
		 * provider returns for that variable, e.g. null from Parameters when the variable has no
		 * value.
		 */
		public String getAttributeColumn(String attribute, VariableParametersProvider variableParameters) {
			String column = attributeToColumnMap.get(attribute);
			if (column == null)
				throw new CymbalsException("Attribute doesn't exist: " + attribute);
			if (column.startsWith(VARIABLE_PREFIX)) {
				String variable = column.substring(VARIABLE_PREFIX.length());
				column = variableParameters.getVariableValue(variable);
			}
			return column;
		}

		public boolean hasAttribute(String attribute) {
			return attributeToColumnMap.containsKey(attribute);
		}

		/**
		 * A show key may be a mapped column, or any name that is not an attribute id. Example:
		 * with attribute region mapped to column reg_code, show key reg_code is accepted, show key
		 * region is rejected, and an unrelated column name is accepted.
		 */
		void addShowKeyColumn(String showKeyColumn) {
			if (getShowKeyAttribute(showKeyColumn) == null && getAttributes().containsKey(showKeyColumn))
				throw new CymbalsException(format("Model already contains attribute '%s'. " +
						"Either define an explicit mapping for the show key or rename the attribute.",
						showKeyColumn));
			showKeyColumns.add(showKeyColumn);
		}

		public Set<String> getShowKeyColumns() {
			return Collections.unmodifiableSet(showKeyColumns);
		}

		/**
		 * Reverse lookup from column to attribute; when several attributes share a column, the
		 * first mapping in insertion order wins, and null means none.
		 */
		public String getShowKeyAttribute(String showKeyColumn) {
			return attributeToColumnMap.entrySet().stream()
					.filter(e -> showKeyColumn.equals(e.getValue()))
					.map(e -> e.getKey())
					.findFirst()
					.orElse(null);
		}
	}

	public enum Aggregate {
		count, countDistinct, sum
	}

	public enum Formulae {
		ADD("+"), SUB("-");

		public final String op;

		Formulae(String op) {
			this.op = op;
		}

		/**
		 * Maps the operator text captured by setFormulae back to a constant; any other text gives
		 * null.
		 */
		public static Formulae of(String op) {
			if (ADD.op.equals(op))
				return ADD;
			else if (SUB.op.equals(op))
				return SUB;
			else
				return null;
		}
	}

	/**
	 * Inner class, so source table, attribute and formulae lookups use the enclosing selection's
	 * maps. A member is either a formulae member, with operands and operators, or an aggregate
	 * member, with a source table, an aggregate and an optional condition.
	 */
	public class Member {
		public final String id;

		private String sourceTable;

		private boolean isOutput;

		private String formulaeText;
		private Formulae[] formulaeOps;
		private String[] formulaeValues;

		private String aggregateText;
		private Aggregate aggregate;
		private String[] aggregateValues;

		private Condition condition;

		private String showAs;

		Member(String id) {
			this.id = id;
		}

		/**
		 * Each additional condition is ANDed onto the existing one, and CompositeCondition
		 * flattens the chain into a single AND.
		 */
		@SuppressWarnings("unchecked")
		void addCondition(Condition condition) {
			this.condition = this.condition != null ? createAndCondition(this.condition, condition) : condition;
		}

		public Condition getCondition() {
			return condition;
		}

		/**
		 * Fails for an unknown id, including a missing one.
		 */
		void setSourceTable(String sourceTable) {
			if (!sourceTables.containsKey(sourceTable))
				throw new CymbalsException("Source table id doesn't exist: " + sourceTable);
			this.sourceTable = sourceTable;
		}

		public String getSourceTable() {
			return sourceTable;
		}

		void setOutput(boolean isOutput) {
			this.isOutput = isOutput;
		}

		public boolean isOutput() {
			return isOutput;
		}

		/**
		 * Splits on + or - with any surrounding spaces and captures the operators separately, so
		 * values has one more element than ops. Example: "a + b-c" gives values [a, b, c] and ops
		 * [ADD, SUB]. The display text is built later by getFormulaeText.
		 */
		void setFormulae(String value) {
			if (value == null) {
				formulaeText = null;
				formulaeOps = null;
				formulaeValues = null;
				return;
			}
			final String FORMULAE_REGEXP = " *(\\+|\\-) *";
			String[] values = value.split(FORMULAE_REGEXP);
			List<String> ops = new ArrayList<>();
			Matcher m = Pattern.compile(FORMULAE_REGEXP).matcher(value);
			while (m.find())
				ops.add(m.group(1));
			formulaeOps = ops.stream().map(Formulae::of).toArray(Formulae[]::new);
			formulaeValues = values;
		}

		/**
		 * Builds and caches a display text from each operand member's showAs, quoted via
		 * Quoter.quoteDouble, or from the raw id when there is none. The members.get lookup relies
		 * on parseCalculation accepting every operand before this member. Example: a + b with a
		 * shown as Total gives quoted Total, then " + b".
		 */
		public String getFormulaeText() {
			if (!isFormulae()) return null;
			if (formulaeText == null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < formulaeValues.length; i++) {
					if (i > 0)
						sb.append(" ").append(formulaeOps[i - 1].op).append(" ");
					String value = Optional.ofNullable(members.get(formulaeValues[i]).getShowAs())
							.map(Quoter::quoteDouble)
							.orElse(formulaeValues[i]);
					sb.append(value);
				}
				formulaeText = sb.toString();
			}
			return formulaeText;
		}

		public Formulae[] getFormulaeOps() {
			return formulaeOps;
		}

		public String[] getFormulaeValues() {
			return formulaeValues;
		}

		public boolean isFormulae() {
			return formulaeValues != null;
		}

		/**
		 * A null aggregate clears all three fields. "*" is allowed only for count and gives an
		 * empty value array with the text count(*). Otherwise each comma-separated value must be
		 * an attribute id, e.g. "amount" for sum gives sum(amount), or sum of the attribute's
		 * quoted showAs when it has one.
		 */
		void setAggregate(Aggregate aggregate, String value) {
			if (aggregate == null) {
				aggregateText = null;
				this.aggregate = null;
				aggregateValues = null;
				return;
			}

			String[] values;
			if (AGGREGATE_ALL.equals(value)) {
				if (aggregate == Aggregate.count)
					values = new String[0];
				else
					throw new CymbalsException(
						"Aggregate value is not applicable to " + aggregate + ": " + AGGREGATE_ALL);
			} else {
				values = Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
				Arrays.stream(values).forEach(v -> {
					if (!attributes.containsKey(v))
						throw new CymbalsException("Attribute doesn't exist: " + v);
				});
			}
			String aggregateTextValues = values.length == 0 ? AGGREGATE_ALL :
					Arrays.stream(values)
							.map(v -> Optional.ofNullable(attributes.get(v).getShowAs())
									.map(Quoter::quoteDouble)
									.orElse(v))
							.collect(joining(", "));
			aggregateText = String.format("%s(%s)", aggregate.name(), aggregateTextValues);
			this.aggregate = aggregate;
			this.aggregateValues = values;
		}

		public String getAggregateText() {
			return aggregateText;
		}

		public Aggregate getAggregate() {
			return aggregate;
		}

		public String[] getAggregateValues() {
			return aggregateValues;
		}

		public String getShowAs() {
			return showAs;
		}
	}

	/**
	 * Visitor over the condition tree; every visit defaults to doing nothing, so implementers
	 * override only the node kinds they handle. visitSubcondition re-dispatches a substituted
	 * condition, and getVariables supplies the values used for substitution.
	 */
	public interface ConditionVisitable {
		default void visit(SingleOpCondition condition) {}
		default void visit(DoubleOpCondition condition) {}
		default void visit(CompositeCondition condition) {}

		default void visitSubcondition(Condition subCondition) {
			subCondition.accept(this);
		}

		VariableParametersProvider getVariables();
	}

	public enum Operator {
		EQUALS, MORE_OR_EQUALS, LESS_OR_EQUALS, BETWEEN, AND, OR
	}

	/**
	 * Root of the condition tree; dispatch goes through accept so that variable substitution can
	 * happen before the visitor sees a node.
	 */
	public static abstract class Condition {
		public final Operator operator;

		Condition(Operator operator) {
			this.operator = operator;
		}

		public abstract void accept(ConditionVisitable visitable);
	}

	private static abstract class AttributeCondition extends Condition {
		public final String attribute;

		AttributeCondition(Operator operator, String attribute) {
			super(operator);
			this.attribute = attribute;
		}
	}

	/**
	 * Kind of a condition value, as classified by getOperand.
	 */
	public enum Operand {
		LITERAL, NUM_LITERAL, BOOL_LITERAL, VARIABLE, EXPRESSION
	}

	/**
	 * Inner class: its constructor checks variable names against the enclosing selection, and its
	 * substitution builds conditions through it.
	 */
	public final class SingleOpCondition extends AttributeCondition {
		public final Operand operand;
		public final String value;

		SingleOpCondition(Operator operator, String attribute, Operand operand, String value) {
			super(operator, attribute);
			// A VARIABLE operand must name a declared variable, so an unquoted non-numeric value
			// such as region fails here unless region is a variable.
			if (operand == Operand.VARIABLE)
				checkVariableExists(value);
			this.operand = operand;
			this.value = value;
		}

		@Override
		public void accept(ConditionVisitable visitable) {
			// The variable is looked up at visit time, so one parsed selection can be evaluated
			// with different variable values.
			Condition subCondition = getSubcondition(visitable.getVariables());
			if (subCondition != null)
				visitable.visitSubcondition(subCondition);
			else
				visitable.visit(this);
		}

		/**
		 * Only variable operands are substituted. For equality, an expression value is reparsed,
		 * e.g. variable region = "'EU'|'US'" gives OR(region = 'EU', region = 'US'), and a quoted
		 * literal becomes a plain equality. For >= and <=, only a quoted literal is substituted. A
		 * numeric, missing or other value returns null, leaving the visitor with the original
		 * condition.
		 */
		private Condition getSubcondition(VariableParametersProvider variables) {
			if (this.operand != Operand.VARIABLE)
				return null;

			String varValue = variables.getVariableValue(this.value);
			Operand varOperand = getOperand(varValue);
			switch (operator) {
				case EQUALS:
					if (varOperand == Operand.EXPRESSION)
						return parseEqCondition(this.attribute, varValue);
					else if (varOperand == Operand.LITERAL)
						return createEqCondition(attribute, varValue);
				case MORE_OR_EQUALS:
					if (varOperand == Operand.LITERAL)
						return createMoreOrEqCondition(attribute, varValue);
				case LESS_OR_EQUALS:
					if (varOperand == Operand.LITERAL)
						return createLessOrEqCondition(attribute, varValue);
			}
			return null;
		}
	}

	public final class DoubleOpCondition extends AttributeCondition {
		public final Operand operand1;
		public final String value1;
		public final Operand operand2;
		public final String value2;

		DoubleOpCondition(Operator operator, String attribute, Operand operand1, String value1, Operand operand2, String value2) {
			super(operator, attribute);
			if (operand1 == Operand.VARIABLE)
				checkVariableExists(value1);
			if (operand2 == Operand.VARIABLE)
				checkVariableExists(value2);
			this.operand1 = operand1;
			this.value1 = value1;
			this.operand2 = operand2;
			this.value2 = value2;
		}

		@Override
		public void accept(ConditionVisitable visitable) {
			Condition subCondition = getSubcondition(visitable.getVariables());
			if (subCondition != null)
				visitable.visitSubcondition(subCondition);
			else
				visitable.visit(this);
		}

		/**
		 * Each variable bound is replaced only when its value is a quoted literal, while the other
		 * bound keeps its original text. A new BETWEEN is returned if at least one side resolved,
		 * e.g. lower variable lo = "'A'" gives BETWEEN 'A' and the untouched upper value.
		 */
		private Condition getSubcondition(VariableParametersProvider variables) {
			String varValue1 = null;
			String varValue2 = null;
			if (this.operand1 == Operand.VARIABLE) {
				String varValue = variables.getVariableValue(this.value1);
				if (getOperand(varValue) == Operand.LITERAL)
					varValue1 = varValue;
			}
			if (this.operand2 == Operand.VARIABLE) {
				String varValue = variables.getVariableValue(this.value2);
				if (getOperand(varValue) == Operand.LITERAL)
					varValue2 = varValue;
			}
			if (varValue1 == null && varValue2 == null)
				return null;
			return createBetweenCondition(
				this.attribute,
				varValue1 != null ? varValue1 : this.value1,
				varValue2 != null ? varValue2 : this.value2
			);
		}
	}

	@SuppressWarnings("unused")
	public static final class CompositeCondition extends Condition {
		public final List<Condition> conditions;

		/**
		 * Needs at least two children. A child with the same operator is spliced in, e.g.
		 * AND(AND(a, b), c) becomes AND(a, b, c), while an OR child inside an AND stays nested.
		 * Because each child was flattened when it was built, one level of splicing keeps the tree
		 * flat.
		 */
		CompositeCondition(Operator operator, List<Condition> conditions) {
			super(operator);
			if (conditions.size() < 2)
				throw new CymbalsException("Amount of sub-conditions should be more or equal to 2: " + conditions.size());
			conditions = conditions.stream()
					.map(this::extractCompositeConditionsIfApplicable)
					.flatMap(Collection::stream)
					.collect(toList());
			this.conditions = Collections.unmodifiableList(conditions);
		}

		private List<Condition> extractCompositeConditionsIfApplicable(Condition condition) {
			if (condition instanceof CompositeCondition && condition.operator == this.operator) {
				return ((CompositeCondition) condition).conditions;
			} else {
				return Collections.singletonList(condition);
			}
		}

		/**
		 * Composite nodes go straight to the visitor, which decides whether to descend into
		 * conditions.
		 */
		@Override
		public void accept(ConditionVisitable visitable) {
			visitable.visit(this);
		}
	}

	/**
	 * Supplies variable values by name; Parameters implements it with its variables map.
	 */
	@FunctionalInterface
	public interface VariableParametersProvider {
		String getVariableValue(String variableName);
	}
}
