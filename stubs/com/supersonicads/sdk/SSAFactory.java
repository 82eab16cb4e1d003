// Stand-in for the Supersonic advertiser SDK (see SSAAdvertiser.java): the one shared instance.
package com.supersonicads.sdk;

public class SSAFactory
{
	private static final SSAAdvertiser advertiser = new SSAAdvertiser();

	public static SSAAdvertiser getAdvertiserInstance()
	{
		return advertiser;
	}
}
