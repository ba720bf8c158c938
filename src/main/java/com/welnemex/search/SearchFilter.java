/*
 * Holds one filter key and the attribute values chosen or offered under it, for use by the search
 * providers and SearchFilterSet. Values live in a TreeSet ordered by translated value ignoring
 * case, which is also the set's test for duplicates. The array views read the values in that
 * order.
 */
package com.welnemex.search;

import com.welnemex.product.ProductAttribute;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

public class SearchFilter {

    private final String entityName;

    /**
     * The comparator looks only at translated values. Adding Red when red is already held returns
     * false and keeps the first attribute, even if the two differ in key or raw value.
     */
    private final TreeSet<ProductAttribute> values;

    public SearchFilter(String entityName) {
        this.entityName = entityName;
        this.values = new TreeSet<>((o1, o2) -> o1.getTranslatedValue().compareToIgnoreCase(o2.getTranslatedValue()));
    }

    public SearchFilter(String entityName, Collection<ProductAttribute> values) {
        this(entityName);
        this.values.addAll(values);
    }

    /**
     * Returns false when an attribute with the same translated value, ignoring case, is already
     * held.
     */
    public boolean add(ProductAttribute value) {
        return this.values.add(value);
    }

    public void addAll(Collection<ProductAttribute> values) {
        this.values.addAll(values);
    }

    /**
     * Removes every matching attribute, not just the first, and reports whether anything was
     * removed.
     */
    public boolean remove(Predicate<ProductAttribute> predicate) {
        boolean removed = false;
        final Iterator<ProductAttribute> iter = this.values.iterator();
        while (iter.hasNext()) {
            if (predicate.test(iter.next())) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public int hashCode() {
        // Identity is the entity name alone; two filters with the same key are equal whatever
        // values they hold.
        return this.entityName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchFilter && ((SearchFilter) obj).entityName.equals(this.entityName);
    }

    public String getKey() {
        return this.entityName;
    }

    /**
     * Returns a new HashSet, so changes to it do not touch this filter, but the translated-value
     * order is lost.
     */
    public Collection<ProductAttribute> getAttributes() {
        return new HashSet<>(this.values);
    }

    /**
     * Collects translated values, not raw ones; getRequestBody sends these.
     */
    public Set<String> getValues() {
        Set<String> values = new HashSet<>();
        for (ProductAttribute v : this.values) {
            values.add(v.getTranslatedValue());
        }
        return values;
    }

    public int sizeOfValues() {
        return this.values.size();
    }

    public boolean containsValue(Predicate<ProductAttribute> predicate) {
        for (ProductAttribute v : this.values) {
            if (predicate.test(v))
                return true;
        }
        return false;
    }

    public ProductAttribute getAttribute(Predicate<ProductAttribute> predicate) {
        for (ProductAttribute val : this.values) {
            if (predicate.test(val))
                return val;
        }
        return null;
    }

    /**
     * Each hash comes from the static ProductAttribute.hashCode, in translated-value order.
     */
    public Long[] toValuesHashArray(){
        Long[] hashes = new Long[this.values.size()];
        int i = 0;
        for (ProductAttribute v : this.values){
            hashes[i] = ProductAttribute.hashCode(v);
            i++;
        }
        return hashes;
    }

    /**
     * Each entry is key$$value$$f, with a in place of f for a non-filter attribute, using the raw
     * value; for example colour$$Red$$f.
     */
    public String[] toHashArray(){
        String[] hashes = new String[this.values.size()];
        int i = 0;
        for (ProductAttribute v : this.values){
            hashes[i++] = String.format("%s$$%s$$%s", this.entityName, v.getValue(), v.isFilterAttribute() ? "f" : "a");
        }
        return hashes;
    }

    public String[] toValuesArray(){
        String[] filter = new String[this.values.size()];
        int i = 0;
        for (ProductAttribute val : this.values) {
            filter[i++] = val.getValue();
        }
        return filter;
    }
}
