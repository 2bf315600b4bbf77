/*
 * Holds gain state in dB and linear form; it starts at 10 dB, or at maxGainDb if that is lower,
 * and the measured level starts as NaN. For example, maxGainDb 6 gives 10^(6/20), about 1.995.
 */
package com.evvelin.xcertplay.media;

public final class MicrophoneGain {
    public double appliedLinear;
    public double gainDb;
    public double levelDbfs;
    public final double maxGainDb;

    public MicrophoneGain(double maxGainDb) {
        this.maxGainDb = maxGainDb;
        double initialGain = Math.min(10.0d, maxGainDb);
        this.gainDb = initialGain;
        this.levelDbfs = Double.NaN;
        this.appliedLinear = Math.pow(10.0d, initialGain / 20);
    }
}
