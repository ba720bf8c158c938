package com.welnemex.littlecms;

/**
 * Rendering intents, with the values Little CMS gives them.
 */
public enum IccIntent {
  /**
   * These numbers go to Little CMS as they are; do not renumber.
   */
  PERCEPTUAL(0),
  RELATIVE(1),
  SATURATION(2),
  ABSOLUTE(3);

  private final int value;

  IccIntent(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
