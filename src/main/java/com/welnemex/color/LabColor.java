/*
 * Common contract for Lab-like colors: read components, illuminant and observer, compare,
 * re-express under another illuminant, and export to a map that create turns back into a Lab.
 */
package com.welnemex.color;

import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface LabColor extends Colorable {
    double getL();
    double getA();
    double getB();
    Illuminants getIlluminant();
    double compare(ColorDelta.Types type, LabColor color);
    LabColor toLab (Illuminants illuminants);
    Map<String, Object> toMap();
    Observer getObserverAngle();
    // The casts need boxed Double values, as toMap stores them. A missing observer or illuminant
    // key throws NullPointerException on toString.
    static LabColor create (Map<String, Object> map) {
        Observer observer = Observer.fromString(map.get("observer").toString());
        Illuminants illuminants = Illuminants.fromString(map.get("illuminant").toString());
        return new Lab(
                (Double)map.get("L"),
                (Double)map.get("a"),
                (Double)map.get("b"),
                illuminants,
                observer);
    }
}
