package com.brarovia.tad.tools.qml.declarative.datastructures;

/**
 * Interface that commands that require a responses with a request id can implement
 * so to create request with a request id.
 */
public interface JQNumberedRequest {
    /**
     * Called from the DeclarativeRequest constructor with the sequence number just assigned.
     */
    void setRequestId(int id);
}
