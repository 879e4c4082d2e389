/*
 * Base configuration model with id, number, name and description, written by fastjson in the order
 * its ordinals give, with the number used as the item key in keyed collections. Equality and hash
 * code cover all four fields, so two models sharing a number, and so a key, are still unequal when
 * their names differ.
 */
package kd.fi.v2.fah.models.modeling.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.v2.fah.models.modeling.IBasePropModel;
import kd.fi.v2.fah.serializer.LongJsonDeserializer;

/**
 * Base model with id, number, name and description; the number is the key in collections.
 */
public class BasePropModelCfg implements IBasePropModel<Long, String, String>, Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(ordinal = 0, deserializeUsing = LongJsonDeserializer.class)
    protected Long id;

    @JSONField(ordinal = 1)
    protected String number;

    @JSONField(ordinal = 2)
    protected String name;

    @JSONField(ordinal = 3)
    protected String description;

    public BasePropModelCfg() {
    }

    /**
     * Leaves description null.
     */
    public BasePropModelCfg(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The number is the key, so objects without a number cannot be stored in keyed collections.
     */
    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String getItemKey() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a SingleValueSetData never equals a
        // plain BasePropModelCfg, even with identical id, number, name and description.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BasePropModelCfg that = (BasePropModelCfg) o;
        return Objects.equals(id, that.id)
                && Objects.equals(number, that.number)
                && Objects.equals(name, that.name)
                && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Covers the same four fields as equals, so calling any setter changes the hash; a model
        // must not be edited while it sits in a hash-based set or map key.
        return Objects.hash(id, number, name, description);
    }

    @Override
    public String toString() {
        // getSimpleName gives each subclass its own label, e.g. "SingleValueSetData{id=1,
        // number='A', ...}"; null strings print as 'null'.
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
