/*
 * An empty final class with no fields, methods or state.
 */
package com.norsatec.player;

public final class NativeOverlayKt {}
