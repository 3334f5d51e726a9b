/*
 * Maps one ingredient element "i": an id, an inline list of "v" variant elements, and an optional
 * selected variant id.
 */
package com.ixnotix.topbrewer.entities;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The Class Ingredient.
 */
@Root(name = "i")
public class Ingredient implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -6347112312784194995L;

    /** The id. */
    @Element(name = "id") private int _id;

    /** The variants. */
    @ElementList(name = "v", inline = true) private List<Variant> _variants;

    /**
     * The element is optional. When it is absent, the initializer's 0 stays and is what
     * getSelectedVariantId returns.
     */
    @Element(name = "selected_variant", required = false) private int _selectedVariantId = 0;

    public void setVariants(List<Variant> variants) {
        _variants = variants;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    /**
     * Returns the stored list itself, so changes made by callers show up in this ingredient.
     */
    public List<Variant> getVariants() {
        return _variants;
    }

    public int getSelectedVariantId() {
        return _selectedVariantId;
    }

    public void setSelectedVariantId(int selectedVariantId) {
        _selectedVariantId = selectedVariantId;
    }
}
