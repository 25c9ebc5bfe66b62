/*
 * Builds an ordered, duplicate-free list of scope strings, one per data type and access; Play
 * services instead maps data types onto shared OAuth scopes by category.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Play services' FitnessOptions: the data types and accesses the app asks for. In the
 * stand-in a scope is "data type name:access".
 */
public final class FitnessOptions {

    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final List<String> scopes;

    private FitnessOptions(List<String> scopes) {
        this.scopes = Collections.unmodifiableList(scopes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getImpliedScopes() {
        return scopes;
    }

    static String scope(DataType dataType, int access) {
        return dataType.getName() + ":" + access;
    }

    public static final class Builder {

        private final Set<String> scopes = new LinkedHashSet<>();

        public Builder addDataType(DataType dataType, int access) {
            if (access != ACCESS_READ && access != ACCESS_WRITE) {
                throw new IllegalArgumentException("Valid access types are FitnessOptions.ACCESS_READ or FitnessOptions.ACCESS_WRITE");
            }
            scopes.add(scope(dataType, access));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new ArrayList<>(scopes));
        }
    }
}
