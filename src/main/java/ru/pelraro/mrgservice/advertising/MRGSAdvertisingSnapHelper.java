package ru.pelraro.mrgservice.advertising;

// PLACEHOLDER: to be written
public class MRGSAdvertisingSnapHelper {
    public interface OnSnapListener {
        void onSnapToPosition(int position);
    }
}
