/*
 * Parses one product JSON object from an Android JsonReader into a LocalProductDetail, taking keys
 * in stream order and handing each value to a helper that reads exactly that value. Colors become
 * a flat list of OfflineBatchedLabColor entries, with each color's measured batches placed right
 * after it. Attributes and filters become LocalProductAttribute lists, and either can switch on
 * the inspiration flag. "sorts" fills the product's sort fields, and "imgs" becomes image records.
 * Every helper must leave the reader just past the value it started on, because the caller goes
 * straight on to the next nextName.
 */
package com.welnemex.search;

import android.util.JsonReader;
import android.util.Log;

import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;

import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProductJsonReader {
    /**
     * Expects the reader to be at the start of an object and consumes the whole object. Keys may
     * come in any order, and fields whose keys are absent keep their defaults. A value of the
     * wrong JSON type makes the reader throw, so nothing is returned for that product.
     */
    public static LocalProductDetail readProduct(final JsonReader reader) throws IOException {
        final LocalProductDetail product = new LocalProductDetail();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "hex":
                    product.realmSet$hex(reader.nextString());
                    break;
                case "colors":
                    // The colors take the product UUID as it stands at this point. If "colors"
                    // comes before "uuid" in the object, the "uuid" case gives it to them.
                    product.realmSet$colors(readProductColors(reader, product.realmGet$uuid()));
                    break;
                case "uuid":
                    product.realmSet$uuid(reader.nextString());
                    if (product.realmGet$colors() != null)
                        product.realmGet$colors().forEach(c -> c.realmSet$owningProductUUID(product.realmGet$uuid()));
                    break;
                case "product_attributes":
                    product.realmSet$attributes(readAttributes(reader));
                    // The flag only moves from false to true, so a match in either attributes or
                    // filters sticks whichever list comes first. For example, a value of
                    // "Inspirations" matches because the comparison ignores case.
                    if (!product.realmGet$isInspiration())
                        product.realmSet$isInspiration(product.realmGet$attributes().stream().anyMatch(a -> a.getValue().equalsIgnoreCase("inspirations")));
                    break;
                case "filters":
                    // Filters are read as attributes built with isFilter set to true.
                    product.realmSet$filters(readFilters(reader, product.realmGet$uuid()));
                    if (!product.realmGet$isInspiration())
                        product.realmSet$isInspiration(product.realmGet$filters().stream().anyMatch(f -> f.getValue().equalsIgnoreCase("inspirations")));
                    break;
                case "sorts": {
                    // Sort values are written straight onto the product rather than returned.
                    readAndSetSorts(reader, product);
                    break;
                }
                case "imgs":
                    product.realmSet$images(readProductImages(reader));
                    break;
                default:
                    Log.d("Variable-SDK", "skip root attribute: " + name);
                    // Skipping the unknown value keeps the reader aligned on the next key; without
                    // it, nextName would fail.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return product;
    }

    /**
     * Each array element becomes an entry with batch "adjusted", the given owner UUID and its
     * index in the array. Its measured colors follow it in the same list. For example, colors
     * [{mcs:[m1,m2]},{}] yield adjusted0, m1, m2, adjusted1, where m1 and m2 carry position 0 and
     * adjusted1 carries position 1.
     */
    private static RealmList<OfflineBatchedLabColor> readProductColors(final JsonReader reader, String productUUID) throws IOException {
        reader.beginArray();

        final RealmList<OfflineBatchedLabColor> compositionItems = new RealmList<>();
        // Counts array elements, not list entries, so measured colors do not advance it.
        int positionInColors = 0;
        while (reader.hasNext()) {
            final OfflineBatchedLabColor compositionItem = new OfflineBatchedLabColor();
            // The entry is added before its fields are read, so it comes ahead of the measured
            // colors that "mcs" appends.
            compositionItems.add(compositionItem);
            // Set before the object is read; no key here overrides it.
            compositionItem.realmSet$batch("adjusted");
            compositionItem.realmSet$owningProductUUID(productUUID);
            // The position is set before the object is read, so readMeasuredColors copies the
            // right value whatever key order the object has.
            compositionItem.realmSet$owningCompositionDetailPosition(positionInColors);

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "comp":
                        // The JSON number is read as a double and narrowed to float.
                        compositionItem.realmSet$comp((float)reader.nextDouble());
                        break;
                    case "hex":
                        compositionItem.realmSet$hex(reader.nextString());
                        break;
                    case "name":
                        compositionItem.realmSet$name(reader.nextString());
                        break;
                    case "lab":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String labName = reader.nextName();
                            switch (labName) {
                                // Both plain and d50-prefixed names land in the same field; if an
                                // object has both, the later one wins.
                                case "L":
                                case "d50L":
                                    compositionItem.realmSet$d50L((float)reader.nextDouble());
                                    break;
                                case "a":
                                case "d50a":
                                    compositionItem.realmSet$d50A((float)reader.nextDouble());
                                    break;
                                case "b":
                                case "d50b":
                                    compositionItem.realmSet$d50B((float)reader.nextDouble());
                                    break;
                                default:
                                    Log.d("Variable-SDK", "skip composition item adjusted_lab attribute: " + labName);
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        break;
                    case "mcs":
                        //batched colors
                        compositionItems.addAll(readMeasuredColors(reader, compositionItem));
                        break;
                    default:
                        Log.d("Variable-SDK", "skip composition item attribute: " + name);
                        reader.skipValue();
                        break;
                }
            }

            // Advanced once per element, after all of its keys have been consumed.
            positionInColors++;
            reader.endObject();
        }
        reader.endArray();
        return compositionItems;
    }

    /**
     * Builds one entry per element of the "mcs" array and copies the owning color's UUID and
     * position into each. batch and model come only from the JSON; no default is set here.
     */
    private static Collection<? extends OfflineBatchedLabColor> readMeasuredColors(JsonReader reader, OfflineBatchedLabColor owningColor) throws IOException {
        final List<OfflineBatchedLabColor> batchedLabColors = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            final OfflineBatchedLabColor batchedLabColor = new OfflineBatchedLabColor();
            batchedLabColor.realmSet$owningProductUUID(owningColor.realmGet$owningProductUUID());
            batchedLabColor.realmSet$owningCompositionDetailPosition(owningColor.realmGet$owningCompositionDetailPosition());

            reader.beginObject();
            while (reader.hasNext()) {
                String batchName = reader.nextName();
                switch (batchName) {
                    case "hex":
                        batchedLabColor.realmSet$hex(reader.nextString());
                        break;
                    case "batch":
                        batchedLabColor.realmSet$batch(reader.nextString());
                        break;
                    case "model":
                        batchedLabColor.realmSet$model(reader.nextString());
                        break;
                    case "lab":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String labName = reader.nextName();
                            switch (labName) {
                                case "L":
                                case "d50L":
                                    batchedLabColor.realmSet$d50L((float)reader.nextDouble());
                                    break;
                                case "a":
                                case "d50a":
                                    batchedLabColor.realmSet$d50A((float) reader.nextDouble());
                                    break;
                                case "b":
                                case "d50b":
                                    batchedLabColor.realmSet$d50B((float) reader.nextDouble());
                                    break;
                                default:
                                    Log.d("Variable-SDK", "measured color lab attribute: " + labName);
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        break;
                    default:
                        Log.d("Variable-SDK", "skip measured color attribute: " + batchName);
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

            batchedLabColors.add(batchedLabColor);
        }

        reader.endArray();
        return batchedLabColors;
    }

    /**
     * Every key/value pair in every object becomes its own image, so an object with two keys
     * yields two images. Each value must be a string, or nextString throws.
     */
    private static RealmList<LocalProductImage> readProductImages(JsonReader reader) throws IOException {
        final RealmList<LocalProductImage> images = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                images.add(new LocalProductImage(reader.nextName(), reader.nextString()));
            }
            reader.endObject();
        }
        reader.endArray();
        return images;
    }

    /**
     * Unlike the other helpers, this writes into the given product and returns nothing.
     */
    private static void readAndSetSorts(JsonReader reader, LocalProductDetail product) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "name":
                    product.realmSet$name(reader.nextString());
                    break;
                case "hue":
                    // hue, brightness and saturation use nextInt, which throws on a fractional
                    // number such as 12.5. vendorOrder alone is read as a double.
                    product.realmSet$hue(reader.nextInt());
                    break;
                case "code":
                    product.realmSet$code(reader.nextString());
                    break;
                case "brightness":
                    product.realmSet$brightness(reader.nextInt());
                    break;
                case "vendorOrder":
                    product.realmSet$vendorOrder(reader.nextDouble());
                    break;
                case "saturation":
                    product.realmSet$saturation(reader.nextInt());
                    break;
                default:
                    Log.d("Variable-SDK", "skip sorts attribute: " + name);
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Reads one {kt, k, vt, v} object. A missing field stays the empty string, and a JSON null in
     * any of the four makes nextString throw.
     */
    private static LocalProductAttribute readAttribute(JsonReader reader, boolean isFilter, String productId) throws IOException {
        reader.beginObject();

        String keyType = "", key = "", valueType = "", value = "";

        while (reader.hasNext()) {
            String attributeName = reader.nextName();
            switch (attributeName) {
                case "kt":
                    keyType = reader.nextString();
                    break;
                case "k":
                    key = reader.nextString();
                    break;
                case "vt":
                    valueType = reader.nextString();
                    break;
                case "v":
                    value = reader.nextString();
                    break;
                default: {
                    Log.d("Variable-SDK", "skip product attribute: " + attributeName);
                    reader.skipValue();
                    break;
                }
            }
        }

        reader.endObject();

        return new LocalProductAttribute(key, value, keyType, valueType, isFilter);
    }

    /**
     * Reads an array of attribute objects, each built with isFilter set to true.
     */
    private static RealmList<LocalProductAttribute> readFilters(final JsonReader reader, String productId) throws IOException {
        final RealmList<LocalProductAttribute> attributes = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            final LocalProductAttribute attribute = readAttribute(reader, true, productId);
            attributes.add(attribute);
        }
        reader.endArray();
        return attributes;
    }

    /**
     * The same walk as readFilters, but each attribute is built with isFilter set to false.
     */
    private static RealmList<LocalProductAttribute> readAttributes(final JsonReader reader) throws IOException {
        final RealmList<LocalProductAttribute> attributes = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            final LocalProductAttribute attribute = readAttribute(reader, false, null);
            attributes.add(attribute);
        }
        reader.endArray();
        return attributes;
    }
}
