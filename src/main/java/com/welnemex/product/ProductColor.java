/*
 * A product color usable as a search term, with composition index, batch, model, share and Lab
 * value.
 */
package com.welnemex.product;

import com.welnemex.color.Colorable;
import com.welnemex.color.LabColor;
import com.welnemex.search.ColorSearchTerm;

public interface ProductColor extends ColorSearchTerm, Colorable {

  double getPercentageMakeup();

  int getIndex();

  LabColor toLabColor();

  String getName();

  String getBatch();

  String getModel();
}
