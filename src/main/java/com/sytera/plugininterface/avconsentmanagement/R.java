package com.sytera.plugininterface.avconsentmanagement;

public final class R
{
	private R()
	{
		// Intentionally empty: no resources are exposed.
	}
}
