package com.brarovia.tad.tools.qml.parser;

/** Internal implementation need to implement this interface */
public interface IIdentity {

}
