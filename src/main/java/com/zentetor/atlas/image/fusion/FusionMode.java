/*
 * Abstract root of all fusion modes; the package-private constructor keeps subclasses inside this
 * package.
 */
package com.zentetor.atlas.image.fusion;

public abstract class FusionMode
{
	FusionMode()
	{
		super();
	}
}
