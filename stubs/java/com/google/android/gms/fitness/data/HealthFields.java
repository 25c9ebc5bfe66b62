/*
 * Play services makes the summary fields public and also defines others, such as blood pressure
 * and glucose fields.
 */
package com.google.android.gms.fitness.data;

/** Stand-in for Play services' HealthFields: the oxygen saturation fields. */
public final class HealthFields {

    public static final Field FIELD_OXYGEN_SATURATION = new Field("oxygen_saturation", Field.FORMAT_FLOAT);
    public static final Field FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE = new Field("supplemental_oxygen_flow_rate", Field.FORMAT_FLOAT);

    // Fields of the oxygen saturation summary an aggregate read returns
    static final Field FIELD_OXYGEN_SATURATION_AVERAGE = new Field("oxygen_saturation_average", Field.FORMAT_FLOAT);
    static final Field FIELD_OXYGEN_SATURATION_MIN = new Field("oxygen_saturation_min", Field.FORMAT_FLOAT);
    static final Field FIELD_OXYGEN_SATURATION_MAX = new Field("oxygen_saturation_max", Field.FORMAT_FLOAT);
    static final Field FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_AVERAGE = new Field("supplemental_oxygen_flow_rate_average", Field.FORMAT_FLOAT);
    static final Field FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MIN = new Field("supplemental_oxygen_flow_rate_min", Field.FORMAT_FLOAT);
    static final Field FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE_MAX = new Field("supplemental_oxygen_flow_rate_max", Field.FORMAT_FLOAT);

    private HealthFields() {
    }
}
