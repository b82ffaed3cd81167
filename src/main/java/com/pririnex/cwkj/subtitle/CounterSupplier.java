package com.pririnex.cwkj.subtitle;

import kotlin.jvm.functions.Function0;

public final class CounterSupplier implements Function0 {
    public final int mode;
    public final ExtractExtractorOutput output;

    public CounterSupplier(int mode, ExtractExtractorOutput extractorOutput) {
        this.mode = mode;
        this.output = extractorOutput;
    }

    @Override
    public final Object invoke() {
        // Only mode 3 changes state. It returns trackCount and then increments it, so from 5 it
        // returns 5, then 6.
        switch (this.mode) {
            case 3:
                ExtractExtractorOutput extractorOutput = this.output;
                int count = extractorOutput.trackCount;
                extractorOutput.trackCount = count + 1;
                return Integer.valueOf(count);
            default:
                return -1;
        }
    }
}
