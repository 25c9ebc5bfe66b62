/*
 * Play services also defines blood pressure and glucose types and makes the summary type public.
 */
package com.google.android.gms.fitness.data;

/** Stand-in for Play services' HealthDataTypes: oxygen saturation, aggregated to its summary. */
public final class HealthDataTypes {

    private static final DataType AGGREGATE_OXYGEN_SATURATION_SUMMARY = new DataType("com.google.oxygen_saturation.summary", null,
            HealthFields.FIELD_OXYGEN_SATURATION_AVERAGE, HealthFields.FIELD_OXYGEN_SATURATION_MIN, HealthFields.FIELD_OXYGEN_SATURATION_MAX,
            HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_AVERAGE, HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MIN,
            HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MAX);

    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("com.google.oxygen_saturation", AGGREGATE_OXYGEN_SATURATION_SUMMARY,
            HealthFields.FIELD_OXYGEN_SATURATION, HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE);

    private HealthDataTypes() {
    }
}
