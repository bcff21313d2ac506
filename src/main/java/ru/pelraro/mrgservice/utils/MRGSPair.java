/*
 * Holds two values fixed at construction, read through public final fields.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
