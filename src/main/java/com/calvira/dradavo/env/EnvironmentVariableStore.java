package com.calvira.dradavo.env;

import com.calvira.dradavo.cache.EnvironmentVariable;

import java.util.List;

/**
 * The stored environment variables as the settings screens edit them.
 */
public interface EnvironmentVariableStore {

    List<EnvironmentVariable> getVariables();

    void remove(String name);

    String getValue(String variableName);

    boolean save();

    boolean setValue(String name, String value);

    boolean containsVariable(String variableName);

    void addVariable(EnvironmentVariable variable);
}
