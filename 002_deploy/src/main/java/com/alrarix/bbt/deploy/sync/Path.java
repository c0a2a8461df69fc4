package com.alrarix.bbt.deploy.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A '/'-separated path on the device or inside a package: "/apps/x" is absolute, "META-INF/x"
 * relative. Appending always adds the other path's segments, absolute or not.
 */
public class Path {
    /**
     * Whether the path began with '/'. The segments never hold the slashes.
     */
    private final boolean absolute;
    private final String[] segments;

    public Path(String path) {
        List<String> list = new ArrayList<String>();
        // Empty pieces are dropped, so "//apps//x/" gives [apps, x], and "" or "/" gives no
        // segments.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                list.add(segment);
            }
        }
        this.absolute = path.startsWith("/");
        this.segments = list.toArray(new String[list.size()]);
    }

    private Path(boolean absolute, String[] segments) {
        this.absolute = absolute;
        this.segments = segments;
    }

    public Path append(String tail) {
        return append(new Path(tail));
    }

    public Path append(Path tail) {
        String[] joined = Arrays.copyOf(segments, segments.length + tail.segments.length);
        System.arraycopy(tail.segments, 0, joined, segments.length, tail.segments.length);
        // The result keeps this path's absoluteness. A leading '/' on the tail is ignored, so
        // "/apps" plus "/x" is "/apps/x".
        return new Path(absolute, joined);
    }

    /** True when every segment of this path starts the other path. */
    public boolean isPrefixOf(Path other) {
        // The absolute flag is not compared. An empty path is a prefix of every path.
        return segments.length <= other.segments.length
                && Arrays.equals(segments, Arrays.copyOf(other.segments, segments.length));
    }

    public String lastSegment() {
        // Null for a path with no segments, such as "/".
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    public String[] getSegments() {
        return segments.clone();
    }

    public int size() {
        return segments.length;
    }

    public Path removeLastSegments(int count) {
        // Removing more segments than there are leaves an empty path that keeps its absoluteness.
        return new Path(absolute, Arrays.copyOf(segments, Math.max(0, segments.length - count)));
    }

    @Override
    public String toString() {
        return (absolute ? "/" : "") + String.join("/", segments);
    }
}
