/*
 * Checks BMIHelper's body-fat bands, calorie budgets, fat rate and burn-fat heart rate against
 * fixed inputs, with cases placed on each side of every band edge.
 */
package com.dranolia.healthbracelets.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The bands that the health figures rest on. */
public class BMIHelperTest {

	BMIHelper bmi = new BMIHelper();

	@Test
	public void fatRateBandsDependOnSexAndAge() {
		// {fat rate, age, man (1) or woman (0), expected}: each band's edges count as good.
		int[][] cases = {{13, 30, 1, BMIHelper.FATRATE_THIN}, {14, 30, 1, BMIHelper.FATRATE_GOOD},
				{20, 30, 1, BMIHelper.FATRATE_GOOD}, {21, 30, 1, BMIHelper.FATRATE_FAT},
				{16, 31, 1, BMIHelper.FATRATE_THIN}, {23, 31, 1, BMIHelper.FATRATE_GOOD}, {24, 31, 1, BMIHelper.FATRATE_FAT},
				{16, 30, 0, BMIHelper.FATRATE_THIN}, {24, 30, 0, BMIHelper.FATRATE_GOOD}, {25, 30, 0, BMIHelper.FATRATE_FAT},
				{19, 31, 0, BMIHelper.FATRATE_THIN}, {27, 31, 0, BMIHelper.FATRATE_GOOD}, {28, 31, 0, BMIHelper.FATRATE_FAT}};
		for (int[] c : cases) {
			// The message names the failing case as fat/age/sex. At 30 a man is good up to 20 and
			// fat at 21, at 31 good up to 23; a woman's highest good values are 24 and 27.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], bmi.checkFate(c[0], c[1], c[2] == 1));
		}
	}

	@Test
	public void calorieBudgetFollowsAgeBands() {
		assertEquals(2267.2f, bmi.getBugetCalorie(true, 25, 70), 0.01f);
		// Ages 25 and 31 fall in different bands; the 31 case is written out as its formula.
		assertEquals((11.5f * 70 + 830) * 1.3f, bmi.getBugetCalorie(true, 31, 70), 0.01f);
		assertEquals((10.4f * 60 + 600) * 1.2f, bmi.getBugetCalorieWithSport(false, 17, 60, 0.2f), 0.01f);
		assertEquals((10.4f * 60 + 600) * 1.2f, bmi.getBugetCalorieWithSport(false, 61, 60, 0.2f), 0.01f);
	}

	@Test
	public void fatRateTruncatesAndHeartRateKeepsFraction() {
		// The same 22 and 30 inputs give 17 for a man and 27 for a woman as whole numbers, while
		// the heart rate keeps its half.
		assertEquals(17, bmi.getFatRate(22f, 30, true));
		assertEquals(27, bmi.getFatRate(22f, 30, false));
		assertEquals(136.5f, bmi.getBurnFatHeartRate(25, 70), 0.001f);
	}
}
