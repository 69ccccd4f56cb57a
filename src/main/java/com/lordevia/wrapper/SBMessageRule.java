/*
 * Pairs a rule type with a value; only the value has a setter.
 */
package com.lordevia.wrapper;

public class SBMessageRule {
    String rule_type;
    String value;

    public String getRule_type() {
        return rule_type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
