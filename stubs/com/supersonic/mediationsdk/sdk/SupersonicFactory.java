// Stand-in for the Supersonic ad mediation SDK (see Supersonic.java): the one shared instance.
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory
{
	private static Supersonic instance;

	public static synchronized Supersonic getInstance()
	{
		if (instance == null)
		{
			instance = new Supersonic();
		}
		return instance;
	}
}
