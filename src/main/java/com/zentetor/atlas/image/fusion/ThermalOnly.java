/*
 * Final fusion mode with no state; only its type tells it apart from the other modes.
 */
package com.zentetor.atlas.image.fusion;

public final class ThermalOnly extends FusionMode
{
}
