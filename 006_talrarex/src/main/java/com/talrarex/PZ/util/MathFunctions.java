package com.talrarex.PZ.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Dzialania na liczbach modulu PZ, liczone dziesietnie (bez bledow zaokraglen double).
 */
public class MathFunctions
{
	public static Double add(Double a, Double b)
	{
		return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
	}

	public static Double multiply(Double a, Double b)
	{
		return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
	}

	/** Iloraz z dokladnoscia do 10 miejsc po przecinku. */
	public static Double divide(Double a, Double b)
	{
		return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).doubleValue();
	}

	/** Wartosc zaokraglona (polowki w gore) do podanej liczby miejsc, np. ("2.5", 0) daje "3", ("1.005", 2) daje "1.01". */
	public static String round(String value, int decimals)
	{
		return new BigDecimal(value.trim()).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
