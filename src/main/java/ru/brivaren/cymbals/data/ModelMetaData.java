/*
 * Holds the metadata returned by Cymbals.meta: display names of members and attributes keyed by
 * id, plus each member's aggregate and formulae source texts. The fields are final, but the maps
 * are stored by reference as passed.
 */
package ru.brivaren.cymbals.data;

import java.util.Map;

/**
 * Метаданные модели: members и атрибуты по их id.
 */
public class ModelMetaData {

    private final Map<String, MemberMetaData> members;
    private final Map<String, AttributeMetaData> attributes;

    public ModelMetaData(Map<String, MemberMetaData> members, Map<String, AttributeMetaData> attributes) {
        this.members = members;
        this.attributes = attributes;
    }

    public Map<String, MemberMetaData> getMembers() {
        return members;
    }

    public Map<String, AttributeMetaData> getAttributes() {
        return attributes;
    }

    /**
     * Describes one member; the tests show aggregate text kept as written, such as sum("Amount"),
     * and the formulae member net carrying "Sold" - returned.
     */
    public static class MemberMetaData {

        private final String showAs;
        private final String aggregateText;
        private final String formulaeText;

        public MemberMetaData(String showAs, String aggregateText, String formulaeText) {
            this.showAs = showAs;
            this.aggregateText = aggregateText;
            this.formulaeText = formulaeText;
        }

        public String getShowAs() {
            return showAs;
        }

        public String getAggregateText() {
            return aggregateText;
        }

        public String getFormulaeText() {
            return formulaeText;
        }

    }

    /**
     * Describes one attribute by its display name only.
     */
    public static class AttributeMetaData {

        private final String showAs;

        public AttributeMetaData(String showAs) {
            this.showAs = showAs;
        }

        public String getShowAs() {
            return showAs;
        }

    }

}
