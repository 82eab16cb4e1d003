/*
 * Holds the active debug case in one static mutable field, NONE at start; AdsActivity reads it for
 * NO_MORE_ADS.
 */
package com.dorvino.base.utils;

/**
 * Debug test cases, chosen from the debug panel.
 */
public class Test
{
	public enum TestCase
	{
		NONE, ADD_MONEY, TEST_ANIMATION, TEST_WAITING, NO_CONNECTION, NO_MORE_ADS
	}

	public static TestCase CASE = TestCase.NONE;
}
