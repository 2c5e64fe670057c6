package com.zenrenor.app.MusiCalculator.util;

import java.util.ArrayList;

public class StringFilter {
  /**
   * 过滤字符串
   *
   * 注意：不要在UI线程中调用此方法
   *
   * @param key 待枚举关键字
   * @param source 待枚举字符串ArrayList
   * @param caseSensitive 是否区分大小写
   * @return 枚举后的字符串ArrayList
   */
  public static ArrayList<String> filter(String key, ArrayList<String> source, boolean caseSensitive) {
    ArrayList<String> ret = new ArrayList<>();
    // Lists of up to 1000 strings, and an empty key, are scanned directly. Longer ones use KMP,
    // with the table built once for the key.
    if (source.size() <= 1000 || key.isEmpty()) {
      if (caseSensitive) {
        for (String s : source)
          if (s.contains(key))
            ret.add(s);
      } else {
        // The key is lowered once. The helpers fold only ASCII 'A'–'Z' in the source, so other
        // letters are compared as they are.
        key = key.toLowerCase();
        for (String s : source) {
          if (containsIgnoreCase(s, key)) {
            ret.add(s);
          }
        }
      }
    } else {
      int[] next = new int[key.length()];
      if (caseSensitive) {
        buildFailureTable(key,next);
        for (String s : source) {
          if (matchKmp(s, key, next)) {
            ret.add(s);
          }
        }
      } else {
        key = key.toLowerCase();
        buildFailureTable(key,next);
        for (String s : source) {
          if (matchKmpIgnoreCase(s, key, next)) {
            ret.add(s);
          }
        }
      }
    }
    return ret;
  }

  /**
   * 建立KMP模式表
   *
   * @param pat 需要建立表的模式串
   * @param next 存放表的int数组
   * @throws IndexOutOfBoundsException
   */
  private static void buildFailureTable(String pat, int[] next) {
    // next[o] is the length of the longest proper prefix of pat[0..o] that is also its suffix.
    // "abab" gives 0,0,1,2.
    next[0] = 0;
    for(int o = 1; o < next.length; ++o) {
      if (pat.charAt(next[o - 1]) == pat.charAt(o)) {
        next[o] = next[o - 1] + 1;
      } else {
        // i falls back through the borders of pat[0..o-1] until pat[i] extends one.
        int i = next[o - 1];
        for (; i > 0 && pat.charAt(i) != pat.charAt(o); i = next[i - 1]);
        if (pat.charAt(i) != pat.charAt(o)) {
          next[o] = 0;
        } else {
          next[o] = i + 1;
        }
      }
    }
  }

  private static boolean containsIgnoreCase(String ori, String pat) {
    boolean isContain = false;
    int lenPat = pat.length();
    // When ori is shorter than pat the bound is at most 0 and the result is false. An empty pat
    // matches at i = 0.
    for (int i = 0, l = ori.length() - lenPat  + 1; i < l; ++i) {
      int j = 0;
      boolean matches = true;
      while (j < lenPat && matches) {
        char c = ori.charAt(i + j);
        // Adding 0x20 maps ASCII 'A'–'Z' to 'a'–'z'.
        if (c >= 'A' && c <= 'Z') c += 0x20;
        matches = ((c) == (pat.charAt(j++)));
      }
      if (matches) {
        isContain = true;
        break;
      }
    }
    return isContain;
  }

  /**
   * KMP匹配
   *
   * @param source 原串
   * @param pat 模式串
   * @param next 建立好的模式串对应表
   * @return 是否匹配
   * @throws NullPointerException
   */
  private static boolean matchKmp(String source, String pat, int[] next) {
    boolean result = false;
    int lens = source.length();
    int lenp = pat.length();
    int si = 0;
    int pi = 0;
    if (lens >= lenp) {
      do {
        if (source.charAt(si) != pat.charAt(pi)) {
          // On a mismatch, fall back to next[pi - 1] without advancing si; continue re-tests the
          // same source character.
          if (pi != 0) {
            --pi;
            pi = next[pi];
            continue;
          }
        } else if (++pi == lenp) break;
          else if ((si + lenp - pi) >= lens) break;
        ++si;
      } while (si < lens);
      result = (pi == lenp);
    }
    return result;
  }

  private static boolean matchKmpIgnoreCase(String source, String pat, int[] next) {
    boolean result = false;
    int l = source.length();
    int lenp = pat.length();
    int si = 0;
    int pi = 0;
    if (l >= lenp) {
      do {
        char c = source.charAt(si);
        if (c >= 'A' && c <= 'Z') c += 0x20;
        if (c != pat.charAt(pi)) {
          if (pi != 0) {
            pi = next[pi - 1];
            continue;
          }
        } else if (++pi == lenp) {
          break;
        } else if ((si + lenp) >= l + pi) break;
        ++si;
      } while (si < l);
      result = (pi == lenp);
    }
    return result;
  }
}
