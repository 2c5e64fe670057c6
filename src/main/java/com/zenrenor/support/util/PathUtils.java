/*
 * Resolves a relative path against an absolute one, normalizing "." and ".." segments. Both
 * strings are split on '/' into one segment list. Every base segment is kept, so the base's last
 * segment acts as a directory. Then the relative segments are applied, and a leading slash in the
 * relative path restarts from the root. Example: resolve("/a/b", "../c") gives [a, b], then [a],
 * then [a, c], which is "/a/c".
 */
package com.zenrenor.support.util;

import java.util.ArrayList;

public class PathUtils {

    /**
     * resolve a new absolute path from a relative path and a given absolute path
     * @param absolute given absolute path
     * @param relative relative path, can be starting with a slash(absolute path)
     * @return resolved path
     */
    public static String resolve(String absolute, String relative) {
        int i = 1;
        // An absolute relative path discards the base entirely.
        if (relative.length() != 0 && relative.charAt(0) == '/')
            absolute = "/";
        if (absolute.length() == 0 || absolute.charAt(0) != '/')
            throw new IllegalArgumentException("A non-absolute path is passed.");

        int l1 = absolute.length();
        ArrayList<String> list = new ArrayList<>();
        String part;
        int start = 1;
        // Running j up to l1 inclusive flushes the last segment even without a trailing slash.
        for (int j = 1; j < l1 + 1; j++) {
            if (j == l1 || absolute.charAt(j) == '/') {
                part = absolute.substring(start, j);
                // ".." at the root is dropped, so the result never climbs above "/".
                if (part.equals("..")) {
                    if (list.size() > 0)
                        list.remove(list.size() - 1);
                } else if (!part.equals(".")) {
                    // An empty segment left by "//" or a trailing slash is overwritten by the next
                    // segment. "/a//b" gives "/a/b", while a trailing empty segment survives, so
                    // "/a/" stays "/a/".
                    if (list.size() > 0 && list.get(list.size() - 1).length() == 0) {
                        list.set(list.size() - 1, part);
                    } else {
                        list.add(part);
                    }
                }
                start = j + 1;
            }
        }

        // Skips the leading slash; an empty relative string adds nothing, leaving only the
        // normalized base.
        start = relative.length() != 0 && relative.charAt(0) == '/' ? 1 : 0;
        int l2 = relative.length();
        for (; i < l2 + 1; i++) {
            if (i == l2 || relative.charAt(i) == '/') {
                part = relative.substring(start, i);
                if (part.equals("..")) {
                    if (list.size() > 0)
                        list.remove(list.size() - 1);
                } else if (!part.equals(".")) {
                    if (list.size() > 0 && list.get(list.size() - 1).length() == 0) {
                        list.set(list.size() - 1, part);
                    } else {
                        list.add(part);
                    }
                }
                start = i + 1;
            }
        }

        // Everything was removed, for example by too many "..", so the root is returned.
        if (list.size() == 0)
            return "/";
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            builder.append('/').append(item);
        }
        return builder.toString();
    }
}
