/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.norsatec.player;

public abstract class AbstractMarker {}
