/*
 * Play services' response also has getDataSet(DataType) and getStatus(); neither exists here.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.Collections;
import java.util.List;

/** Stand-in for Play services' DataReadResponse: the buckets of an aggregate read, in time order. */
public final class DataReadResponse {

    private final List<Bucket> buckets;

    /** Stand-in plumbing: HistoryClient builds the response. */
    public DataReadResponse(List<Bucket> buckets) {
        this.buckets = Collections.unmodifiableList(buckets);
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    /** Raw data sets come only from raw reads, which the app never asks for: an aggregate read has none. */
    public List<DataSet> getDataSets() {
        return Collections.emptyList();
    }
}
