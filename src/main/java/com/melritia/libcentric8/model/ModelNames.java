package com.melritia.libcentric8.model;

public final class ModelNames {
    public String NAME_COLLECTION = "Collection";
    public String NAME_SEASON = "Season";
    /**
     * The category levels are named Brand and Department here, while their node types are
     * Category1 and Category2.
     */
    public String NAME_CATEGORY_1 = "Brand";
    public String NAME_CATEGORY_2 = "Department";

    private ModelNames() {
    }
}
