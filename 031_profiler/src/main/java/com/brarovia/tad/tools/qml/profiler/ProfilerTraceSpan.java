/*
 * Holds one timed trace record (type, start, duration, detail text, source line and location) and
 * links it into a tree of spans. The two-argument constructor registers the new span in its
 * parent's child list, which is allocated lazily and exposed read-only. The protected typed
 * setters compare the given type with the span's own type and only log a warning on mismatch,
 * storing the value anyway.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** timed trace span; spans nest into a tree through parent and children */
public class ProfilerTraceSpan extends ProfilerTraceMessage {

  /**
   * Invalid is only a default; both constructors overwrite it.
   */
  private Type type = Type.Invalid;
  private long startTimeNs;
  private long durationNs;
  private String detailData = ""; //$NON-NLS-1$
  private int locationLine;
  private String locationData = ""; //$NON-NLS-1$
  /**
   * Stays null until the first child registers, and getChildren substitutes the shared empty list.
   */
  private List<ProfilerTraceSpan> children;
  private ProfilerTraceSpan parent;
  /**
   * A single immutable empty list is returned by every childless span.
   */
  private static List<ProfilerTraceSpan> EMPTY_CHILDREN = Collections.unmodifiableList(new ArrayList<ProfilerTraceSpan>());

  public ProfilerTraceSpan(Type type) {
    super();
    this.type = type;
  }
  
  /**
   * Linking both directions here keeps the tree consistent when a span is built under a parent.
   */
  public ProfilerTraceSpan(Type type, ProfilerTraceSpan parent) {
    super();
    this.type = type;
    this.parent = parent;
    if (parent != null) {
    	parent.addChild(this);
    }
  }
  
  public ProfilerTraceSpan getParent() {
    return parent;
  }
  
  /**
   * Changes only this span's link; neither the old nor the new parent's child list is updated.
   */
  public void setParent(ProfilerTraceSpan parent) {
    this.parent = parent;
  }
  
  private void addChild(ProfilerTraceSpan child) {
    if (children == null) {
      children = new ArrayList<ProfilerTraceSpan>();
    }
    children.add(child);
  }
  
  /**
   * A mismatch is only logged, so the typed setters that call this still assign their value.
   */
  private void checkType(JQDeclarativeTraceData.Type type) {
    if (type != this.type) {
      Log.getLogger().warning("span type nesting error: " + type + " -> " + this.type); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /** @return declarative trace data type */
  public Type getType() {
    return type;
  }
  /** trace start time in nanoseconds */
  public long getStartTimeNs() {
    return startTimeNs;
  }
  public void setStartTimeNs(long startTimeNs) {
    this.startTimeNs = startTimeNs;
  }
  /**
   * Derived, not stored, e.g. start 1000 and duration 250 give 1250.
   */
  public long getEndTimeNs() {
    return getStartTimeNs() + getDurationNs();
  }
  public void setDurationNs(long durationNs) {
    this.durationNs = durationNs;
  }
  /** duration in nanoseconds */
  public long getDurationNs() {
    return durationNs;
  }


  /**
   * Typed variant used while building spans; it warns when the reported type differs from this
   * span's type.
   */
  protected void setDurationNs(Type type, long durationNs) {
    checkType(type);
    this.durationNs = durationNs;
  }

  /** type specific detail */
  public String getDetailData() {
    return detailData;
  }

  public void setDetailData(String detailData) {
    this.detailData = detailData;
  }

  protected void setDetailData(Type type, String detailData) {
    checkType(type);
    this.detailData = detailData;
  }


  public int getLocationLine() {
    return locationLine;
  }

  /**
   * @return an unmodifiable view of the children list
   */
  public List<ProfilerTraceSpan> getChildren() {
    // Callers cannot modify the list through this view, but children added later still show
    // through it.
    return children == null ? EMPTY_CHILDREN : Collections.unmodifiableList(children);
  }
  
  public void setLocationLine(int locationLine) {
    this.locationLine = locationLine;
  }

  public String getLocationData() {
    return locationData;
  }

  public void setLocationData(String locationData) {
    this.locationData = locationData;
  }


  /**
   * Sets line and location together after the same type check.
   */
  protected void setLocation(JQDeclarativeTraceData.Type type, int locationLine, String locationData) {
    checkType(type);
    this.locationLine = locationLine;
    this.locationData = locationData;
  }

  @Override
  public String toString() {
    String ret = "ProfilerTraceSpan["; //$NON-NLS-1$
    ret += "DetailType=" + type.name(); //$NON-NLS-1$
    ret += ",Start=" + startTimeNs; //$NON-NLS-1$
    ret += ",Duration=" + durationNs; //$NON-NLS-1$
    ret += ",End=" + (startTimeNs + durationNs); //$NON-NLS-1$
    ret += ",LocationLine=" + locationLine; //$NON-NLS-1$
    ret += ",LocationData=" + locationData; //$NON-NLS-1$
    ret += ",Data=" + detailData; //$NON-NLS-1$
    ret += "]"; //$NON-NLS-1$
    return ret;
  }
  
  /**
   * Prints this span and then its children depth-first to stderr, adding two spaces of indent per
   * level.
   */
  public void dump(String indent) {
    System.err.println(indent + this);
    if (children != null) {
      for (ProfilerTraceSpan child : children) {
        child.dump(indent + "  "); //$NON-NLS-1$
      }
    }
  }

}
