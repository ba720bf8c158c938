/*
 * Pairs a matched product with the index of its matched color and, for measured matches, the
 * deltaE distance and batch; the two-argument constructor leaves both null.
 */
package com.welnemex.product;

import java.util.Objects;

public class SearchResult {

  private final Product product;
  private final Double deltaE;
  private final int owningCompositionDetailIndex;
  private final String batch;

  public SearchResult(final Product product, final int owningCompositionDetailIndex) {

    this.deltaE = null;
    this.owningCompositionDetailIndex = owningCompositionDetailIndex;
    this.product = product;
    this.batch = null;
  }

  public SearchResult(final Product product, final Double deltaE,
                      final int owningCompositionDetailIndex, final String batch) {

    this.product = product;
    this.deltaE = deltaE;
    this.owningCompositionDetailIndex = owningCompositionDetailIndex;
    this.batch = batch;
  }

  public Product getProduct() {

    return this.product;
  }

  public Double getDeltaE() {

    return this.deltaE;
  }

  public int getMatchedColorIndex() {

    return this.owningCompositionDetailIndex;
  }

  public String getMatchingBatch() {

    return this.batch;
  }

  public ProductColor getMatchedProductColor() {
    // Takes the first of getProductColors whose getIndex equals the stored index; if none matches,
    // get throws NoSuchElementException before the null check runs.
    return Objects.requireNonNull(this.product.getProductColors().stream().filter(color -> color.getIndex()
      == this.getMatchedColorIndex()).findFirst().get()
      , "matched product in search result is missing the product color at the matched color index.");
  }
}
