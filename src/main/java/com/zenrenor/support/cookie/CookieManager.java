/*
 * Stores cookies from Set-Cookie response headers and builds the cookie string to send for a URL.
 * Cookies sit in a character trie of domains, read from the last character backwards, whose nodes
 * each hold a trie of path characters after the leading '/', whose nodes map cookie names to
 * cookies. storeCookies parses each header with a table-driven state machine and inserts through
 * DomainNode.addCookie; getCookieHeader splits the URL and walks both tries, so every matching
 * domain suffix and path prefix is visited. save and load write and read both tries depth-first,
 * and load needs an empty tree.
 */
package com.zenrenor.support.cookie;

import com.zenrenor.support.buffer.BufferedInput;
import com.zenrenor.support.buffer.BufferedOutput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CookieManager {

    /**
     * Built on the first Cookie.parse and shared by all instances; slot 2 is null because parse
     * stops before dispatching state 2.
     */
    private static ParseStep[] parsers;
    private final DomainNode root = new DomainNode();

    // Set-Cookie parser steps indexed by the current state (state[0]); state 2 means a syntax error.
    private static void initParsers() {
        // Other state slots hold exclusive offsets: 1 and 2 the name, 3 and 4 the value, 5 and 6
        // an attribute name, 7 and 8 an attribute value.
        parsers = new ParseStep[]{
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_') {
                        state[0] = 1;
                        state[1] = index;
                    } else if (c != ' ') {
                        state[0] = 2;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    // The name ends at a space or '='; it may hold letters, digits, '-' and '_'.
                    if (c == ' ') {
                        state[0] = 3;
                        state[2] = index;
                    } else if (c == '=') {
                        state[0] = 4;
                        state[2] = index;
                    } else if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')) {
                        state[0] = 2;
                    }
                }
            },
            null,
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    // Only spaces may sit between the name and '='.
                    if (c == '=') {
                        state[0] = 4;
                    } else if (c != ' ') {
                        state[0] = 2;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    // A ';' after '=', spaces allowed, gives an empty value, with start and end
                    // both at the ';'.
                    if (c == ';') {
                        state[4] = state[3] = index;
                        state[0] = 6;
                    } else if (c != ' ') {
                        state[3] = index;
                        state[0] = 5;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    // Everything up to ';' is value, spaces included, so "a=b ;" yields "b ".
                    if (c == ';') {
                        state[4] = index;
                        state[0] = 6;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    // An attribute name must start with a letter or '_'; spaces after ';' are
                    // skipped.
                    if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_') {
                        state[5] = index;
                        state[0] = 7;
                    } else if (c != ' ') {
                        state[0] = 2;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    if (c == ' ') {
                        state[0] = 8;
                        state[6] = index;
                    } else if (c == '=') {
                        state[0] = 9;
                        state[6] = index;
                    } else if (c == ';') {
                        // A bare attribute such as Secure is stored with a null value.
                        state[0] = 6;
                        state[6] = index;
                        attributes.put(header.substring(state[5], state[6]).toLowerCase(Locale.ROOT), null);
                    } else if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')) {
                        state[0] = 2;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    if (c == '=') {
                        state[0] = 9;
                    } else if (c == ';') {
                        state[0] = 6;
                        attributes.put(header.substring(state[5], state[6]).toLowerCase(Locale.ROOT), null);
                    } else if (c != ' ') {
                        state[0] = 2;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    if (c == ';') {
                        // "Attr=" followed by ';' stores an empty string, unlike the null of a
                        // bare attribute.
                        attributes.put(header.substring(state[5], state[6]).toLowerCase(Locale.ROOT), "");
                        state[0] = 6;
                    } else if (c != ' ') {
                        state[7] = index;
                        state[0] = 10;
                    }
                }
            },
            new ParseStep() {
                @Override
                public void process(int[] state, char c, int index, String header, HashMap<String, String> attributes) {
                    if (c == ';') {
                        state[8] = index;
                        state[0] = 6;
                        // Attribute names are lowercased but values keep their case; a Path
                        // attribute replaces the default "/".
                        attributes.put(header.substring(state[5], state[6]).toLowerCase(Locale.ROOT), header.substring(state[7], state[8]));
                    }
                }
            }
        };
    }

    /**
     * The node reached at index i stands for path[0..i]; its cookies are gathered when that prefix
     * is the whole path, ends in '/', or is followed by '/'. E.g. for "/docs/a" the nodes for "/",
     * "/docs", "/docs/" and "/docs/a" qualify but "/do" does not. Deeper matches come later and
     * replace a same-named cookie in out.
     */
    private void collectCookies(PathNode root, boolean isSecure, boolean exactHost, String path, HashMap<String, Cookie> out) {
        PathNode node = root;
        int n = path.length();
        if (n == 0 || path.charAt(0) != '/') return;
        int i = 0;
        for (; ;) {
            if (node.cookies != null && (i + 1 == n || path.charAt(i) == '/' || path.charAt(i + 1) == '/')) {
                Iterator<Map.Entry<String, Cookie>> iterator = node.cookies.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Cookie> entry = iterator.next();
                    String k = entry.getKey();
                    Cookie cookie = entry.getValue();
                    // Expired cookies are removed from the trie during matching, through the
                    // iterator so the map can change mid-walk.
                    if (!cookie.isValidAt(System.currentTimeMillis())) {
                        iterator.remove();
                        continue;
                    }
                    // Secure cookies go only to secure requests, hostonly cookies only when the
                    // whole host equals the stored domain.
                    if (cookie.attributes.containsKey("secure") && !isSecure) continue;
                    if (cookie.attributes.containsKey("hostonly") && !exactHost) continue;
                    out.put(k, cookie);
                }
            }
            if (++i >= n) break;
            char c = path.charAt(i);
            int idx = node.findChildIndex(c);
            // findChildIndex gives an insertion point when the character is absent, so the label
            // is checked; a missing child ends the walk.
            if (idx >= node.childCount() || node.labelAt(idx) != c) break;
            node = (PathNode) node.getChild(idx);
        }
    }

    /**
     * Consumes host characters from the end, as DomainNode.addCookie stores domains, so after k
     * steps node stands for the last k characters and i counts those left. A node's cookies apply
     * when its suffix is the whole host (i is 0, passed as exactHost), starts right after a '.',
     * or was stored with a leading '.'. E.g. host "a.example.com" collects at the node for
     * "example.com", where i is 2 and host.charAt(1) is '.'.
     */
    public String matchCookies(DomainNode root, boolean isSecure, String host, String path) {
        DomainNode node = root;
        HashMap<String, Cookie> result = new HashMap<>();
        int i = host.length();
        for (; ; ) {
            if (node.paths != null && (i == 0 || host.charAt(i - 1) == '.' || node.label == '.'))
                collectCookies(node.paths, isSecure, i == 0, path, result);
            if (--i < 0) break;
            char c = host.charAt(i);
            int idx = node.findChildIndex(c);
            if (idx >= node.childCount() || node.labelAt(idx) != c) break;
            node = (DomainNode) node.getChild(idx);
        }
        // Pairs are joined as name=value; with no spaces and a trailing ';', in HashMap order;
        // nothing matched gives "".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Cookie> entry : result.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue().value).append(';');
        }
        return sb.toString();
    }

    public String getCookieHeader(String urlString) {
        String str = "";
        int i = urlString.indexOf("://");
        if (i > 0) {
            String protocol;
            String host;
            String path = "/";
            protocol = urlString.substring(0, i);
            i += 3;
            int slash = urlString.indexOf('/', i);
            if (slash > 0) {
                host = urlString.substring(i, slash);
                int q = urlString.indexOf('?');
                if (q > 0) path = urlString.substring(slash, q);
                else path = urlString.substring(slash);
            } else host = urlString.substring(i);
            //check port
            i = host.indexOf(':');
            // Drops the port so the trie walk sees the bare host name.
            if (i > 0) host = host.substring(0, i);
            str = matchCookies(root, protocol.equals("https"), host, path);
        }
        return str;
    }

    public void clear() {
        root.clear();
    }

    public void load(InputStream inputStream) throws IOException {
        BufferedInput input = new BufferedInput(inputStream, 8192);
        // The tree must be empty or TrieNode.load throws IllegalStateException; 64 bounds the
        // domain walk's stack.
        root.load(64, input);
        input.close();
    }

    public void save(OutputStream outputStream) throws IOException {
        BufferedOutput output = new BufferedOutput(outputStream, 8192);
        // Each domain record carries that domain's path trie as its payload; flush(true) then
        // closes the stream.
        root.save(64, output);
        output.flush(true);
    }

    public void storeCookies(Map<String, List<String>> resHeaders, String host) {
        if (!resHeaders.containsKey("Set-Cookie")) return;
        List<String> stringList = resHeaders.get("Set-Cookie");
        // The first Date value, when present, becomes each cookie's creation time, so Max-Age
        // counts from the server's clock.
        long responseTime = resHeaders.containsKey("Date") ? Date.parse(resHeaders.get("Date").get(0)) : System.currentTimeMillis();
        Cookie cookie = null;
        for (String str : stringList) {
            // One Cookie object is reused after a failed parse or a rejected domain, since parse
            // resets its fields; a new one is made only after a cookie is stored.
            if (cookie == null) cookie = new Cookie();
            if (!cookie.parse(str, host, responseTime)) continue;
            // Without a Domain attribute the cookie belongs to the responding host alone, marked
            // hostonly.
            if (!cookie.attributes.containsKey("domain")) {
                cookie.attributes.put("domain", host);
                cookie.attributes.put("hostonly", null);
            }
            String domain = cookie.attributes.get("domain");
            // A bare Domain attribute maps to null and is dropped; otherwise the domain must be
            // the host or a parent of it.
            if (domain != null && domainMatches(host, domain)) {
                root.addCookie(cookie);
                cookie = null;
            }
        }
    }

    /**
     * Case-insensitive, ignoring one leading dot; an empty domain never matches. E.g. host
     * "a.example.com" with ".example.com": d is "example.com", offset 2, host.charAt(1) is '.', so
     * true; "badexample.com" fails the dot check.
     */
    private static boolean domainMatches(String host, String domain) {
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        if (d.isEmpty()) return false;
        if (host.equalsIgnoreCase(d)) return true;
        int offset = host.length() - d.length();
        return offset > 0 && host.charAt(offset - 1) == '.'
                && host.regionMatches(true, offset, d, 0, d.length());
    }

    /**
     * Children stay sorted by label because every insertion goes to findChildIndex's position; the
     * binary search and the save and load order rely on this. Subclasses supply the payload
     * through hasValue, readFrom and writeTo, and newNode for load.
     */
    private abstract class TrieNode {

        char label;

        private ArrayList<TrieNode> children;

        {
            label = 0;
        }

        public abstract TrieNode newNode();

        protected char labelAt(int index) {
            return children.get(index).label;
        }

        protected int childCount() {
            return children == null ? 0 : children.size();
        }

        /**
         * Depth-first walk with an explicit stack of parents and child indexes. On a node's first
         * visit (n is 0) it writes a short label count, the labels, byte 1 plus writeTo's payload
         * or byte 0, and a short child count. Nodes with no value and one child fold into the next
         * record, e.g. root, 'a', 'b' with a value only at 'b' writes count 3, labels 0, 'a', 'b',
         * then 1, the payload and 0 children.
         */
        public void save(int maxDepth, BufferedOutput output) throws IOException {
            TrieNode node = this;
            TrieNode[] parents = new TrieNode[maxDepth];
            int[] cIdx = new int[maxDepth];
            byte[] labels = new byte[maxDepth];
            int idx = 0;
            int n = 0;
            int u = 0;

            for (; ; ) {
                while (!node.hasValue() && node.childCount() == 1) {
                    // Grows the array before it fills, so the record's last label always fits.
                    if (idx == labels.length - 1) labels = Arrays.copyOf(labels, labels.length * 2);
                    labels[idx++] = (byte) node.label;
                    node = node.getChild(0);
                }
                int c = node.childCount();

                if (n == 0) {
                    labels[idx++] = (byte) node.label;
                    output.writeShort((short) idx);
                    output.write(labels, 0, idx);
                    if (node.hasValue()) {
                        output.write((byte) 1);
                        node.writeTo(output);
                    } else output.write((byte) 0);
                    output.writeShort((short) c);
                    idx = 0;
                }

                // All children done: pop to the parent and resume at its next child; n stays
                // nonzero, so the parent is not written twice.
                if (n >= c) {
                    if (u <= 0) break;
                    node = parents[--u];
                    n = cIdx[u] + 1;
                } else {
                    parents[u] = node;
                    cIdx[u] = n;
                    ++u;
                    node = node.getChild(n);
                    n = 0;
                }
            }
        }

        public abstract void readFrom(BufferedInput input) throws IOException;

        public abstract void writeTo(BufferedOutput output) throws IOException;

        protected TrieNode getChild(int n) {
            return children.get(n);
        }

        public abstract boolean hasValue();

        protected void appendChild(TrieNode child) {
            if (children == null) children = new ArrayList<>();
            children.add(child);
        }

        protected void addChildAt(int index, TrieNode child) {
            if (children == null) children = new ArrayList<>();
            children.add(index, child);
        }

        /**
         * Binary search returning the match or, when absent, the index where c would keep the
         * order, so callers compare labelAt(idx) with c. E.g. labels a, c, e and c = 'd' give 2.
         */
        protected int findChildIndex(char c) {
            if (children == null) return 0;
            int u = children.size();
            int n = 0;
            int idx = (n + u) >> 1;
            while (n != u) {
                char ch = children.get(idx).label;
                if (ch == c) return idx;
                if (ch > c) u = idx;
                else n = ++idx;
                idx = (n + u) >> 1;
            }
            return idx;
        }

        /**
         * Reads records in save's order and rebuilds each folded chain. The stack holds pairs: a
         * parent's chain end with its remaining child count, then the child's chain head, so each
         * level takes two of maxDepth's slots. A finished child chain is attached only if its last
         * node has a value or children, so e.g. a path whose cookies all expired is dropped.
         * Returns whether anything was loaded.
         */
        public boolean load(int maxDepth, BufferedInput input) throws IOException {
            if (childCount() != 0 || hasValue()) {
                throw new IllegalStateException("The key tree is not empty. Load operation can only be done by an empty tree.");
            }
            TrieNode node = this;
            TrieNode[] parents = new TrieNode[maxDepth];
            int[] cIdx = new int[maxDepth];
            int n = -1;
            int u = 0;
            int keep;

            for (; ; ) {
                if (n == -1) {
                    int l = input.readShort();
                    int t;
                    byte[] bytes = new byte[l];
                    t = input.read(bytes);
                    if (l != t) throw new EOFException("Reached end of file while loading");
                    // The first label is the current node's; each further one adds a child and
                    // moves down, leaving node at the chain's last node.
                    node.label = (char) bytes[0];
                    for (int i = 1; i < l; ++i) {
                        TrieNode child = newNode();
                        child.label = (char) bytes[i];
                        node.appendChild(child);
                        node = child;
                    }
                    if (input.read() != 0) {
                        node.readFrom(input);
                    }
                    n = input.readShort();
                }
                // Before each child: stack the parent with its remaining count, then read the
                // child's record into a fresh node.
                if (n > 0) {
                    parents[u] = node;
                    cIdx[u] = n;
                    ++u;
                    node = newNode();
                    parents[u++] = node;
                    n = -1;
                    continue;
                }
                if (u > 0) {
                    keep = !node.hasValue() && node.childCount() == 0 ? 0 : 1;
                    --u;
                    TrieNode child = parents[u];
                    node = parents[--u];
                    if (keep != 0) node.appendChild(child);
                    else child.clear();
                    // The slot holds how many children were left before this one, so one fewer
                    // remain.
                    n = cIdx[u] - 1;
                } else break;
            }
            // Nothing was kept at the root either, so the tree is left empty.
            if (!node.hasValue() && node.childCount() == 0) clear();
            return hasValue() || childCount() != 0;
        }

        public void clear() {
            if (children != null) {
                children.clear();
                for (TrieNode node : children) {
                    node.clear();
                }
            }
        }
    }

    /**
     * paths is set only where a stored domain ends and holds that domain's path trie.
     */
    private class DomainNode extends TrieNode {

        private PathNode paths;

        @Override
        public TrieNode newNode() {
            return new DomainNode();
        }

        @Override
        public void readFrom(BufferedInput input) throws IOException {
            paths = new PathNode();
            // An empty path trie, such as one whose cookies all expired, leaves no value, so load
            // drops this domain.
            if (!paths.load(1024, input)) paths = null;
        }

        @Override
        public void writeTo(BufferedOutput output) throws IOException {
            if (hasValue()) paths.save(1024, output);
        }

        @Override
        public boolean hasValue() {
            return paths != null;
        }

        /**
         * Inserts the domain from its last character back, so "example.com" and "a.example.com"
         * share the nodes for "example.com"; the domain is stored as given, leading '.' and case
         * included.
         */
        public void addCookie(Cookie cookie) {
            if (cookie == null) return;
            String host = cookie.attributes.get("domain");
            int u = host.length();
            DomainNode node = this;
            while (u-- > 0) {
                char c = host.charAt(u);
                int idx = node.findChildIndex(c);
                if (idx >= node.childCount() || node.labelAt(idx) != c) {
                    DomainNode child = new DomainNode();
                    child.label = c;
                    node.addChildAt(idx, child);
                    node = child;
                } else node = (DomainNode) node.getChild(idx);
            }
            // A value of "deleted" removes the same-named cookie at the cookie's path instead of
            // storing it, when the domain already has a path trie.
            if (cookie.value.equals("deleted") && node.paths != null) {
                node.paths.removeCookie(cookie.name, cookie.attributes.get("path"));
                return;
            }
            if (node.paths == null) {
                node.paths = new PathNode();
                // The root stands for "/"; its label is written by save and restored by load.
                node.paths.label = '/';
            }
            node.paths.addCookie(cookie);
        }

        @Override
        public void clear() {
            super.clear();
            if (paths != null) paths.clear();
        }
    }

    /**
     * The node reached after the characters following '/' stands for that path; cookies maps names
     * to cookies set with exactly that Path.
     */
    private class PathNode extends TrieNode {

        private HashMap<String, Cookie> cookies;

        @Override
        public TrieNode newNode() {
            return new PathNode();
        }

        @Override
        public void readFrom(BufferedInput input) throws IOException {
            // Only records whose expiresAt is later than now are kept, so session cookies with
            // expiresAt 0 are not restored. Domain and path are not in the record; they follow
            // from the node's place in the tries, and flags restores secure, httponly and
            // hostonly. A skipped record's Cookie object is reused for the next.
            short count = input.readShort();
            if (count != 0) {
                cookies = new HashMap<>();
                Cookie cookie = null;
                for (int i = 0; i < count; ++i) {
                    if (cookie == null) {
                        cookie = new Cookie();
                        cookie.attributes = new HashMap<>();
                    }
                    cookie.createdAt = input.readLong();
                    cookie.expiresAt = input.readLong();
                    byte flags = (byte) input.read();
                    cookie.name = input.readString(input.readShort());
                    cookie.value = input.readString(input.readShort());
                    if (cookie.expiresAt > System.currentTimeMillis()) {
                        if ((flags & 0x01) == 0x01) cookie.attributes.put("secure", "true");
                        if ((flags & 0x02) == 0x02) cookie.attributes.put("httponly", null);
                        if ((flags & 0x04) == 0x04) cookie.attributes.put("hostonly", null);
                        cookies.put(cookie.name, cookie);
                        cookie = null;
                    }
                }
                if (cookies.isEmpty()) cookies = null;
            }
        }

        @Override
        public void writeTo(BufferedOutput output) throws IOException {
            if (hasValue()) {
                // Record: two little-endian longs for creation and expiry, flags with 1 secure, 2
                // httponly, 4 hostonly, then name and value, each as a short length and the bytes.
                output.writeShort((short) cookies.size());
                for (Map.Entry<String, Cookie> cookieEntry : cookies.entrySet()) {
                    Cookie cookie = cookieEntry.getValue();
                    output.writeLong(cookie.createdAt);
                    output.writeLong(cookie.expiresAt);
                    byte flags = 0x00;
                    if (cookie.attributes.containsKey("secure")) flags |= 0x01;
                    if (cookie.attributes.containsKey("httponly")) flags |= 0x02;
                    if (cookie.attributes.containsKey("hostonly")) flags |= 0x04;
                    output.write(flags);
                    output.writeShort((short) cookie.name.length());
                    output.writeString(cookie.name);
                    output.writeShort((short) cookie.value.length());
                    output.writeString(cookie.value);
                }
            }
        }

        @Override
        public boolean hasValue() {
            return cookies != null && !cookies.isEmpty();
        }

        /**
         * Paths not starting with '/' are ignored; missing characters get nodes at
         * findChildIndex's position. E.g. "/" ends at this root and "/a" at its 'a' child.
         */
        public void addCookie(Cookie cookie) {
            if (cookie == null) return;
            String path = cookie.attributes.get("path");
            int l = path.length();
            if (l == 0 || path.charAt(0) != '/') return;
            PathNode node = this;
            for (int i = 1; i < l; ++i) {
                char c = path.charAt(i);
                int idx = node.findChildIndex(c);
                if (idx >= node.childCount() || node.labelAt(idx) != c) {
                    PathNode child = new PathNode();
                    child.label = c;
                    node.addChildAt(idx, child);
                    node = child;
                } else node = (PathNode) node.getChild(idx);
            }
            if (cookie.value.equals("deleted") && node.cookies != null && node.cookies.containsKey(cookie.name)) {
                node.cookies.remove(cookie.name);
                return;
            }
            if (node.cookies == null) node.cookies = new HashMap<>();
            node.cookies.put(cookie.name, cookie);
        }

        /**
         * Same walk as addCookie without creating nodes; true only when that name sat at exactly
         * this path.
         */
        public boolean removeCookie(String name, String path) {
            int l = path.length();
            if (l == 0 || path.charAt(0) != '/') return false;
            PathNode node = this;
            for (int i = 1; i < l; ++i) {
                char c = path.charAt(i);
                int idx = node.findChildIndex(c);
                if (idx >= node.childCount() || node.labelAt(idx) != c) return false;
                else node = (PathNode) node.getChild(idx);
            }
            if (node.cookies != null && node.cookies.containsKey(name)) {
                node.cookies.remove(name);
                return true;
            }
            return false;
        }

        @Override
        public void clear() {
            super.clear();
            if (cookies != null) cookies.clear();
        }
    }

    private class Cookie {
        /**
         * Attributes of the cookie, such as domain, path, expires, max-age, secure and httponly, named
         * in lower case; hostonly marks a cookie set without a domain, which goes to that host alone.
         */
        private HashMap<String, String> attributes;

        private String name;

        private String value;

        // the time when the cookie is created in milliseconds
        private long createdAt;

        // the time when the cookie will expire in milliseconds, 0 if it never expires
        private long expiresAt;

        /**
         * Max-Age wins over Expires and counts seconds from createdAt, e.g. createdAt 1000 and
         * max-age 60 give 61000. Expires goes through Date.parse; neither leaves 0, which
         * isValidAt treats as never expiring. A non-numeric Max-Age throws NumberFormatException.
         */
        private void computeExpiry() {
            if (attributes.containsKey("max-age")) {
                expiresAt = createdAt + Long.parseLong(attributes.get("max-age")) * 1000L;
            } else if (attributes.containsKey("expires")) {
                expiresAt = Date.parse(attributes.get("expires"));
            } else expiresAt = 0;
        }

        public boolean isValidAt(long currentTimeMillis) {
            return expiresAt == 0 || expiresAt > currentTimeMillis;
        }

        /**
         * Runs the parsers over the header, minus one trailing '\r', then takes name, value and
         * expiry from the final state; states 0 to 3 return false. E.g. "id=abc; Path=/x; Secure"
         * ends in state 7 with name "id", value "abc", path "/x" and secure mapped to null.
         */
        public boolean parse(String header, String host, long responseTimestamp) {
            int u = header.length();
            if (u == 0) return false;
            if (parsers == null) CookieManager.initParsers();
            createdAt = responseTimestamp;
            attributes = new HashMap<>();
            attributes.put("path", "/");
            int i = 0;
            if (header.charAt(u - 1) == '\r') --u;
            int[] state = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (; state[0] != 2 && i < u; ++i) {
                char c = header.charAt(i);
                parsers[state[0]].process(state, c, i, header, attributes);
            }
            switch (state[0]) {
                // The header ended after '=', perhaps with spaces, so the value is empty.
                case 4:
                    name = header.substring(state[1], state[2]);
                    value = "";
                    computeExpiry();
                    return true;
                // The value runs to the end of the header, trailing spaces included.
                case 5:
                    name = header.substring(state[1], state[2]);
                    value = header.substring(state[3], u);
                    computeExpiry();
                    return true;
                case 6:
                    name = header.substring(state[1], state[2]);
                    value = header.substring(state[3], state[4]);
                    computeExpiry();
                    return true;
                // States 7 to 10 hold an unfinished last attribute, completed here as its ';' case
                // would.
                case 7:
                    name = header.substring(state[1], state[2]);
                    value = header.substring(state[3], state[4]);
                    attributes.put(header.substring(state[5], u).toLowerCase(Locale.ROOT), null);
                    computeExpiry();
                    return true;
                case 8:
                    name = header.substring(state[1], state[2]);
                    value = header.substring(state[3], state[4]);
                    attributes.put(header.substring(state[5], state[6]).toLowerCase(Locale.ROOT), null);
                    computeExpiry();
                    return true;
                case 9:
                    name = header.substring(state[1], state[2]);
                    value = header.substring(state[3], state[4]);
                    attributes.put(header.substring(state[5], state[6]).toLowerCase(Locale.ROOT), "");
                    computeExpiry();
                    return true;
                case 10:
                    name = header.substring(state[1], state[2]);
                    value = header.substring(state[3], state[4]);
                    attributes.put(header.substring(state[5], state[6]).toLowerCase(Locale.ROOT), header.substring(state[7], u));
                    computeExpiry();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * One parser state: takes the character at index and may move state[0], record offsets in
     * state or add to attributes.
     */
    private interface ParseStep {

        void process(int[] state, char c, int index, String header, HashMap<String, String> attributes);
    }
}
