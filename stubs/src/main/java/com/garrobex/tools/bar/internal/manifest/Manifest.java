/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal.manifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.ParseException;

/** A package manifest: sections of "Name: value" lines, lines longer than 288 folded with a space. */
public class Manifest implements IManifest {
    private static final int MAX_LINE = 288;

    protected String name = "MANIFEST.MF";
    private final List<ISection> sections = new ArrayList<ISection>();
    private final List<LocalizedManifest> localized = new ArrayList<LocalizedManifest>();

    /** Reads the sections of a manifest text. */
    public void parse(InputStream in) throws IOException, ParseException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Section section = null;
        Attribute last = null;
        String[] lines = bytes.toString(StandardCharsets.UTF_8).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.isEmpty()) {
                section = null;
            } else if (line.startsWith(" ") && last != null) {
                last.value += line.substring(1);
            } else {
                int colon = line.indexOf(':');
                if (colon <= 0 || line.startsWith(" ")) {
                    throw new ParseException("line " + (i + 1) + " is no \"Name: value\" attribute: " + line);
                }
                if (section == null) {
                    section = new Section();
                    sections.add(section);
                }
                String value = line.substring(colon + 1);
                last = new Attribute(line.substring(0, colon), value.startsWith(" ") ? value.substring(1) : value);
                section.attributes.add(last);
            }
        }
    }

    /** A copy of the sections and localized manifests. */
    public Manifest copy() {
        Manifest copy = new Manifest();
        copyInto(copy);
        return copy;
    }

    protected void copyInto(Manifest copy) {
        copy.name = name;
        for (ISection s : sections) {
            Section c = new Section();
            for (IAttribute a : s.getAttributes()) {
                c.attributes.add(new Attribute(a.getName(), a.getValue()));
            }
            copy.sections.add(c);
        }
        for (LocalizedManifest m : localized) {
            copy.localized.add((LocalizedManifest) m.copy());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<ISection> getSections() {
        return sections;
    }

    @Override
    public List<ISection> getSections(String sectionName) {
        List<ISection> found = new ArrayList<ISection>();
        for (ISection s : sections) {
            if (s.getName().equals(sectionName)) {
                found.add(s);
            }
        }
        return found;
    }

    @Override
    public void removeSection(ISection section) {
        sections.remove(section);
    }

    @Override
    public List<LocalizedManifest> getLocalizedManifests() {
        return localized;
    }

    @Override
    public void addLocalizedManifest(LocalizedManifest manifest) {
        localized.add(manifest);
    }

    /** The value of the first attribute of that name, or null. */
    public String getValue(String attributeName) {
        for (ISection s : sections) {
            IAttribute a = s.getAttribute(attributeName);
            if (a != null) {
                return a.getValue();
            }
        }
        return null;
    }

    @Override
    public String getVersion() {
        return getValue("Archive-Manifest-Version");
    }

    @Override
    public String getPackageType() {
        return getValue("Package-Type");
    }

    @Override
    public String toCompliantString() {
        StringBuilder sb = new StringBuilder();
        for (ISection s : sections) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            for (IAttribute a : s.getAttributes()) {
                String line = a.getName() + ": " + a.getValue();
                while (line.length() > MAX_LINE) {
                    sb.append(line, 0, MAX_LINE).append('\n');
                    line = " " + line.substring(MAX_LINE);
                }
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private Map<String, List<ISection>> localizedByName() {
        Map<String, List<ISection>> map = new HashMap<String, List<ISection>>();
        for (LocalizedManifest m : localized) {
            map.put(m.getName(), m.getSections());
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Manifest && sections.equals(((Manifest) o).sections)
                && localizedByName().equals(((Manifest) o).localizedByName());
    }

    @Override
    public int hashCode() {
        return sections.hashCode();
    }

    static final class Attribute implements IAttribute {
        private final String name;
        String value;

        Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IAttribute && name.equals(((IAttribute) o).getName())
                    && Objects.equals(value, ((IAttribute) o).getValue());
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }

    static final class Section implements ISection {
        final List<IAttribute> attributes = new ArrayList<IAttribute>();

        /** The name segments all attribute names share, e.g. "Archive-Asset" for Archive-Asset-Name. */
        @Override
        public String getName() {
            String[] common = null;
            int n = 0;
            for (IAttribute a : attributes) {
                String[] parts = a.getName().split("-");
                if (common == null) {
                    common = parts;
                    n = attributes.size() == 1 ? Math.max(1, parts.length - 1) : parts.length;
                } else {
                    int i = 0;
                    while (i < n && i < parts.length && parts[i].equals(common[i])) {
                        i++;
                    }
                    n = i;
                }
            }
            return common == null ? "" : String.join("-", java.util.Arrays.copyOf(common, n));
        }

        @Override
        public List<IAttribute> getAttributes() {
            return attributes;
        }

        @Override
        public IAttribute getAttribute(String attributeName) {
            for (IAttribute a : attributes) {
                if (a.getName().equals(attributeName)) {
                    return a;
                }
            }
            return null;
        }

        @Override
        public void setAttributeValue(String attributeName, String value) {
            IAttribute a = getAttribute(attributeName);
            if (a != null) {
                ((Attribute) a).value = value;
            } else {
                attributes.add(new Attribute(attributeName, value));
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Section && attributes.equals(((Section) o).attributes);
        }

        @Override
        public int hashCode() {
            return attributes.hashCode();
        }
    }
}
