/*
 * Turns product search results into React Native bridge arrays and maps. serialize(List) wraps
 * each SearchResult and calls serialize(Product). That method adds uuid, hex, attributes split
 * into filters and product_attributes, up to two images, and the compositions built by
 * serializeCompositions. serializeCompositions groups the product colors by composition index and
 * takes the "adjusted" color as the composition's own color. It hands each measured batch to
 * serializeMeasureColor, which picks an output layout from the instrument model.
 */
package com.welnemex.json;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.JSONUtility;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SearchResult;
import com.welnemex.product.SpectralProductColor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ProductSerializer {

  public static WritableArray serialize(List<SearchResult> results) {
    long startTime = System.currentTimeMillis();
    WritableArray array = Arguments.createArray();

    // The try wraps the whole loop, so an exception from one result stops the loop and the array
    // keeps only the results pushed before it.
    try {

      for (SearchResult result : results) {

        WritableMap map = Arguments.createMap();
        // delta_e and matching_batch are written only when present, so these keys can be absent
        // from a result map.
        if (result.getDeltaE() != null) {
          map.putDouble("delta_e", result.getDeltaE().doubleValue());
        }
        if (!TextUtils.isEmpty(result.getMatchingBatch())) {
          map.putString("matching_batch", result.getMatchingBatch());
        }
        map.putInt("matched_color_index", result.getMatchedColorIndex());
        map.putMap("product", serialize(result.getProduct()));
        array.pushMap(map);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    long elapsed = System.currentTimeMillis() - startTime;
    Log.d("Variable-SDK", "serialize took " + elapsed + " ms");
    // Guards the integer average against division by zero; for example, 25 ms over 4 results logs
    // 6.
    if (results.size() > 0) {
      Log.d("Variable-SDK", "serialize took " + elapsed / results.size() + " avg ms");
    }

    return array;
  }

  /**
   * Builds one map per composition index, with comp, hex, name and lab taken from the adjusted
   * color and an mcs array of measured colors.
   */
  private static final WritableArray serializeCompositions(Product product) {
    WritableArray compositions = Arguments.createArray();
    // Maps each composition index to the set of distinct batch names seen for it, "adjusted"
    // included.
    SparseArray batchesByIndex = new SparseArray();
    List<ProductColor> colors = product.internalProductColors();
    List<SpectralProductColor> spectralColors = product.getSpectralColors();
    Iterator colorIterator = colors.iterator();

    while (colorIterator.hasNext()) {
      ProductColor color = (ProductColor) colorIterator.next();
      Set batches = (Set) batchesByIndex.get(color.getIndex());
      if (batches == null) {
        batches = new HashSet();
        batchesByIndex.put(color.getIndex(), batches);
      }

      batches.add(color.getBatch());
    }

    for (int index = 0; index < batchesByIndex.size(); ++index) {
      Set batches = (Set) batchesByIndex.get(index);
      WritableMap composition = Arguments.createMap();
      long t0 = System.currentTimeMillis();

      // find the adjusted color
      Iterator adjustedColors = colors.iterator();

      // Stops at the first color at this index whose batch is "adjusted"; if there is none, the
      // comp, hex, name and lab keys are left out of the composition.
      while (true) {
        if (adjustedColors.hasNext()) {
          ProductColor adjusted = (ProductColor) adjustedColors.next();
          if (!adjusted.getBatch().equals("adjusted") || adjusted.getIndex() != index) {
            continue;
          }

          composition.putInt("comp", adjusted.getIndex());
          composition.putString("hex", adjusted.toHex());
          composition.putString("name", adjusted.getName());
          // requireNonNull throws NullPointerException when the adjusted color has no adjusted
          // Lab, and that exception leaves this method.
          composition.putMap("lab", JSONUtility.convert(Objects.requireNonNull(adjusted.getAdjustedLabColor())));
        }
        break;
      }
      Log.d("SerializeCompositions", " findAdjustedColor " + (System.currentTimeMillis() - t0)  + " ms");

      WritableArray measuredColors = Arguments.createArray();
      // The count includes "adjusted", so an index with only one batch gets an empty mcs; for
      // example, batches {adjusted, A} give size 2 and one mcs entry for A.
      if (batches.size() < 2) {
        composition.putArray("mcs", measuredColors);
        compositions.pushMap(composition);

      } else {
        // Batches already written are skipped, so each batch appears once in mcs; for colors at
        // one index with batches A, A and B, the output has one entry for A and one for B.
        Set handledBatches = new HashSet();
        // A copy of the loop counter, because the lambdas can only capture effectively final
        // locals.
        int indexCapt = index;

        colors.stream().filter((color) -> {
          return color.getIndex() == indexCapt && !Objects.equals(color.getBatch(), "adjusted") && !handledBatches.contains(color.getBatch());
        }).forEach((color) -> {
          if (serializeMeasureColor(color, colors, spectralColors, measuredColors)) {
            handledBatches.add(color.getBatch());
          }
        });
        composition.putArray("mcs", measuredColors);
        compositions.pushMap(composition);
      }
    }

    return compositions;
  }


  // returns false only for a non-ColorMuse color when no spectral colors are given
  private static boolean serializeMeasureColor(ProductColor color, List<ProductColor> colors, List<SpectralProductColor> spectralColors, WritableArray array) {
      // At most one branch below fills this map and pushes it into array; the spectral branch
      // pushes nothing when no spectral color matches, yet it still returns true.
      WritableMap map = Arguments.createMap();

      // When isColorMuse accepts the model, the map holds just this color's Lab, its batch and its
      // model.
      if (ColorInstrument.isColorMuse(color.getModel())) {
          long startTime = System.currentTimeMillis();

          map.putMap("lab", JSONUtility.convert(color.toLabColor()));
          map.putString("batch", color.getBatch());
          map.putString("model", color.getModel());
          array.pushMap(map);

          Log.d("SerializeCompositions", " serialColorMuseComposition " + (System.currentTimeMillis() - startTime) + " ms");
          return true;
      } else if (ColorInstrument.isColorMusePro(color.getModel())) {
          long startTime = System.currentTimeMillis();

          WritableArray spectrumLabs = Arguments.createArray();

          // Takes every color with the same batch and index. Each Lab goes into spectrum_labs, and
          // the one under D50 with the 2-degree observer also becomes lab; if several match, the
          // last one wins.
          colors.stream()
              .filter(pcx -> Objects.equals(color.getBatch(), pcx.getBatch()) && pcx.getIndex() == color.getIndex())
              .forEach(pcx -> {
                LabColor labColor = pcx.toLabColor();
                if (labColor.getIlluminant() == Illuminants.D50 && labColor.getObserverAngle() == Observer.TWO_DEGREE) {
                   map.putMap("lab", JSONUtility.convert(labColor));
                }
                spectrumLabs.pushMap(JSONUtility.convert(labColor));
          });

          map.putString("batch", color.getBatch());
          map.putString("model", color.getModel());
          map.putArray("spectrum_labs", spectrumLabs);
          array.pushMap(map);

          Log.d("SerializeCompositions", " serializeColorMuseProCompositions " + (System.currentTimeMillis() - startTime)  + " ms");
          return true;
      } else if (spectralColors != null) {
          long startTime = System.currentTimeMillis();

          // Only the first spectral color that matches both batch and index is used, and its lab
          // is the D50 2-degree value.
          spectralColors.stream()
              .filter(pcx -> pcx.getBatch().equals(color.getBatch()) && pcx.getIndex() == color.getIndex())
              .findFirst()
              .ifPresent((measuredColor) -> {
                map.putString("batch", color.getBatch());
                map.putString("model", measuredColor.getModel());
                map.putMap("lab", JSONUtility.convert(measuredColor.toLab(Illuminants.D50, Observer.TWO_DEGREE)));

                WritableArray labSpectrumData = Arguments.createArray();
                // Two Labs per illuminant, 2-degree then 10-degree, so spectrum_labs holds twice
                // as many entries as Illuminants has values.
                for (Illuminants illuminants : Illuminants.values()) {
                    labSpectrumData.pushMap(JSONUtility.convert(measuredColor.toLab(illuminants, Observer.TWO_DEGREE)));
                    labSpectrumData.pushMap(JSONUtility.convert(measuredColor.toLab(illuminants, Observer.TEN_DEGREE)));
                }
                map.putArray("spectrum_labs", labSpectrumData);
                map.putMap("spectrum", JSONUtility.convert(measuredColor));
                array.pushMap(map);
              });

          Log.d("SerializeCompositions", " serializeSpectralColors " + (System.currentTimeMillis() - startTime)  + " ms");
          return true;
      }

      return false;
  }

  public static final WritableMap serialize(Product product) {
    WritableMap map = Arguments.createMap();
    WritableArray filters = Arguments.createArray();
    WritableArray productAttributes = Arguments.createArray();
    WritableArray imgs = Arguments.createArray();
    map.putString("uuid", product.getUUID());
    map.putString("hex", product.toHex());
    map.putArray("colors", serializeCompositions(product));
    Iterator attributeIterator = product.getAttributes().iterator();

    while (attributeIterator.hasNext()) {
      ProductAttribute attribute = (ProductAttribute) attributeIterator.next();
      // isFilterAttribute decides which array gets the attribute, and the attributes keep their
      // order within each array.
      if (attribute.isFilterAttribute()) {
        filters.pushMap(JSONUtility.convert(attribute));
      } else {
        productAttributes.pushMap(JSONUtility.convert(attribute));
      }
    }

    map.putArray("product_attributes", productAttributes);
    map.putArray("filters", filters);
    List images = product.getImages();
    if (!images.isEmpty()) {
      // The first image is keyed full and the second thumb, each in its own map; any further
      // images are dropped.
      String[] imageKeys = new String[]{"full", "thumb"};

      for (int i = 0; i < Math.min(2, images.size()); ++i) {
        WritableMap image = Arguments.createMap();
        image.putString(imageKeys[i], (String) images.get(i));
        imgs.pushMap(image);
      }
    }

    map.putArray("imgs", imgs);
    return map;
  }
}
