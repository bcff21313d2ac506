/*
 * Declares an empty class with no fields or methods.
 */
package ru.pelraro.mrgservice.gc;

public class GCDataModel {
}
