package com.zenrenor.app.MusiCalculator.util;

/**
 * 波形发生器
 *
 */
public class WaveGenerator {
  /**
   * 可选音高，c1为中央C
   */
  public static final String[] PITCHES = {
    "c1", "c#1", "d1", "d#1", "e1", "f1", "f#1", "g1", "g#1", "a1", "a#1", "b1",
    "c2", "c#2", "d2", "d#2", "e2", "f2", "f#2", "g2", "g#2", "a2", "a#2", "b2"
  };
}
