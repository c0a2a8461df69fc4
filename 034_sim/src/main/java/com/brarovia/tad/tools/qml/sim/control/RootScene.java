/*
 * A Page subtype that adds no members or behavior of its own.
 */
package com.brarovia.tad.tools.qml.sim.control;

public class RootScene extends Page
{

}
