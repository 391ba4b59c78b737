/*
 * Holds name strings for collection, season and two category levels; the categories use "Brand"
 * and "Department", unlike IC8Node's "Category1" and "Category2".
 */
package com.melritia.libcentric8.model;

public final class ModelNames {
    public static String NAME_COLLECTION = "Collection";
    public static String NAME_SEASON = "Season";
    public static String NAME_CATEGORY_1 = "Brand";
    public static String NAME_CATEGORY_2 = "Department";

    private ModelNames() {
    }
}
