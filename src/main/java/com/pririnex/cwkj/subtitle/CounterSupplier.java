package com.pririnex.cwkj.subtitle;

import androidx.media3.common.C;

import kotlin.jvm.functions.Function0;

public final class CounterSupplier implements Function0 {
    public final int trackType;
    public final ExtractExtractorOutput output;

    public CounterSupplier(int trackType, ExtractExtractorOutput extractorOutput) {
        this.trackType = trackType;
        this.output = extractorOutput;
    }

    @Override
    public final Object invoke() {
        // Only text tracks change state. It returns trackCount and then increments it, so from 5 it
        // returns 5, then 6.
        switch (this.trackType) {
            case C.TRACK_TYPE_TEXT:
                int count = output.trackCount;
                output.trackCount = count + 1;
                return count;
            default:
                return -1;
        }
    }
}
