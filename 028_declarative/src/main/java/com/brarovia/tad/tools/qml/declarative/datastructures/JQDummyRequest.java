package com.brarovia.tad.tools.qml.declarative.datastructures;

/**
 * Marker type for request data that does not take a request sequence number.
 */
public interface JQDummyRequest {
}
