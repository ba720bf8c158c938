/*
 * Two standard observer angles. fromString maps several spellings onto them, and toString gives
 * degree-sign labels that fromString reads back.
 */
package com.welnemex.color;

public enum Observer {
    TWO_DEGREE,
    TEN_DEGREE;

    /**
     * Accepts the constant names and the toString labels, so both toMap's name() and toString
     * round-trip. Any other string falls back to TWO_DEGREE. A null string throws
     * NullPointerException, as switch on a String does.
     */
    public static Observer fromString(String str) {
        switch (str) {
            case "10°" :
                return Observer.TEN_DEGREE;
            case "2°" :
                return Observer.TWO_DEGREE;
            case "10deg":
                return Observer.TEN_DEGREE;
            case "2deg":
                return Observer.TWO_DEGREE;
            case "TEN_DEGREE":
                return Observer.TEN_DEGREE;
            case "TWO_DEGREE":
                return Observer.TWO_DEGREE;
            default:
                return Observer.TWO_DEGREE;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case TEN_DEGREE:
                return "10°";
            case TWO_DEGREE:
                return "2°";
            // Unreachable with the two current constants.
            default:
                return "10°";
        }
    }
}
