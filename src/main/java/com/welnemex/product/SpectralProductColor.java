/*
 * A product color that also holds a spectral curve and gives its Lab value under any illuminant
 * and observer.
 */
package com.welnemex.product;

import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.Map;

public interface SpectralProductColor extends ProductColor {

  LabColor toLab(Illuminants illuminant, Observer angle);

  SpectralCurve getSpectralCurve();

  Map<String, Object> toMap();
}
