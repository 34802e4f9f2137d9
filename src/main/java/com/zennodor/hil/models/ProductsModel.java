package com.zennodor.hil.models;

/**
 * A product of the catalog (other-products reply): id and name. Chosen products are sent by id
 * and matched by name.
 */
public class ProductsModel {

    private String id;
    private String name;

    public ProductsModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
