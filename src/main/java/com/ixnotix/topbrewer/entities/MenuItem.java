/*
 * Maps one menu drink element "i": its id, name and graphic id, plus an optional price, carafe
 * flag, size limits, ingredients and cup counts. Most getters return the stored values. The
 * exceptions are the name, which is capitalized word by word when read; the icon name, which is
 * built from the graphic id; and the carafe flag, which is exposed as a boolean.
 */
package com.ixnotix.topbrewer.entities;

import com.ixnotix.topbrewer.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "i")
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 3787941365345668984L;

    /** The id. */
    @Element(name = "id") private int _id;

    /** The name. */
    @Element(name = "n") private String _name;

    /** The graphic id. */
    @Element(name = "gid") private int _graphicId;

    /** The price. */
    @Element(name = "p", required = false) private double _price;

    /** The can make multiple cups. */
    @Element(name = "carafe", required = false) private int _canMakeMultipleCups;

    /** The minimum. */
    @Element(name = "min", required = false) private int _minimum;

    /** The nominal. */
    @Element(name = "nom", required = false) private int _nominal;

    /** The maximum. */
    @Element(name = "max", required = false) private int _maximum;

    /** The ingredients. */
    @ElementList(name = "ingredients", required = false) private List<Ingredient> _ingredients;

    /**
     * Stays 1 when the XML omits the element, since Simple XML leaves the initializer in place.
     */
    @Element(name = "number_of_cups", required = false) private int _numberOfCups = 1;

    /**
     * Stays 5 when the element is omitted, until setMaxCups replaces it.
     */
    @Element(name = "max_cups", required = false) private int _maxCups = 5;

    public MenuItem() {
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        // Formatting happens on every read, so the raw name stored by setName or the XML is never
        // changed.
        return StringUtils.capitalizeFirstLetterOfEveryWord(_name);
    }

    public void setName(String name) {
        this._name = name;
    }

    public int getGraphicId() {
        return _graphicId;
    }

    public String getIconName(){
    	// For example, graphic id 12 gives "cup_12".
    	return "cup_" + _graphicId;
	}

    public double getPrice() {
        return _price;
    }

    public boolean canMakeMultipleCups() {
        // Only the value 1 counts as true. A value of 0, 2 or any other number gives false.
        return _canMakeMultipleCups == 1;
    }

    public int getMinimum() {
        return _minimum;
    }

    public int getNominal() {
        return _nominal;
    }

    public void setCupSize(int size) {
        // Writes the same field as setNominal, so a chosen cup size replaces the nominal size from
        // the XML.
        this._nominal = size;
    }

    public int getMaximum() {
        return _maximum;
    }

    public List<Ingredient> getIngredients() {
        return _ingredients;
    }

    public int getNumberOfCups() {
        return _numberOfCups;
    }

    public void setNumberOfCups(int count) {
        _numberOfCups = count;
    }

    public int getMaxCups() {
        return _maxCups;
    }

    public void setMaxCups(int maxCups) {
        _maxCups = maxCups;
    }

    public void setId(int id) {
        _id = id;
    }

    public void setGraphicId(int gid) {
        _graphicId = gid;
    }

    public void setPrice(double price) {
        _price = price;
    }

    public void setCanMakeMultipleCups(int multiple) {
        _canMakeMultipleCups = multiple;
    }

    public void setMinimum(int min) {
        _minimum = min;
    }

    public void setNominal(int nom) {
        _nominal = nom;
    }

    public void setMaximum(int max) {
        _maximum = max;
    }

    public void setIngredients(List<Ingredient> ingredients) {
        _ingredients = ingredients;
    }
}
