/*
 * Body-metric arithmetic on plain floats and ints, with no shared state. From height in metres it
 * gives BMI, ideal weight and a healthy weight range. It also gives a daily calorie budget, an
 * estimated body-fat percentage with its class, and a heart-rate target. getBugetCalorie is
 * getBugetCalorieWithSport at SPORT_RATE_LIGHT, and checkFate takes the int that getFatRate
 * returns.
 */
package com.dranolia.healthbracelets.utils;

public class BMIHelper {
    public static final float BESTBMI = 22.0F;
    /**
     * Fractions of the base calorie figure that getBugetCalorieWithSport adds on top, so 0.5 means
     * base × 1.5.
     */
    public static final float SPORT_RATE_HEAVE = 0.5F;
    public static final float SPORT_RATE_LIGHT = 0.3F;
    public static final float SPORT_RATE_LLIGHT = 0.2F;
    public static final float SPORT_RATE_MIDDLE = 0.4F;

    public static final int FATRATE_GOOD = 0;
    public static final int FATRATE_THIN = 1;
    public static final int FATRATE_FAT = 2;
    
    /**
     * 70 kg at 1.75 m gives 70 / 3.0625 ≈ 22.86; a height of 0 gives Infinity or NaN rather than
     * an exception.
     */
    public float getBMI(float weightOfkg, float heightOfm)
    {
        return weightOfkg/(heightOfm*heightOfm);
    }
    
    public float getBestWeight(float heightOfm)
    {
        return heightOfm * heightOfm * BESTBMI;
    }
    
    /**
     * Returns {lowest, highest} kg for BMI 18.5–24.9, or 18.5–23.9 when china is true; at 1.70 m
     * that is about 53.5–72.0, or 53.5–69.1.
     */
    public float[] getBestWeightRange(boolean china, float heightOfm)
    {
        float bestRange[] = new float[2];
        float minBMI = 18.5F;
        float maxBMI = 24.9F;
        if(china)
        {
            minBMI = 18.5F;
            maxBMI = 23.9F;
        }
        bestRange[0] = heightOfm * heightOfm * minBMI;
        bestRange[1] = heightOfm * heightOfm * maxBMI;
        return bestRange;
    }
    
    public float getBugetCalorie(boolean man, int age, float weightOfKg)
    {
        return getBugetCalorieWithSport(man, age, weightOfKg, SPORT_RATE_LIGHT);
    }
    
    /**
     * The base is linear in weight per sex and age band: 18–30, 31–60, and everything else, which
     * includes under 18. A 25-year-old man of 70 kg gets 15.2×70 + 680 = 1744; at rate 0.3 the
     * result is 1744 + 523.2 = 2267.2.
     */
    public float getBugetCalorieWithSport(boolean man, int age, float weightOfKg, float sportStrangth)
    {
        float basecalorie = 0;
        float sportcalorie = 0;
        if(18 <= age && age <= 30)
        {
            if(man)
            {
                basecalorie = 15.2F * weightOfKg + 680;
            }
            else
            {
                basecalorie = 14.6F * weightOfKg + 450;
            }
        }
        else if(31 <= age && age <= 60)
        {
            if(man)
            {
                basecalorie = 11.5F  * weightOfKg + 830;
            }
            else
            {
                basecalorie = 8.6F  * weightOfKg + 830;
            }
        }
        else
        {
            if(man)
            {
                basecalorie = 13.4F  * weightOfKg + 490;
            }
            else
            {
                basecalorie = 10.4F  * weightOfKg + 600;
            }
        }
        sportcalorie = basecalorie * sportStrangth;
        return sportcalorie + basecalorie;
    }
    
    public int getFatRate(float bmi, int age, boolean man)
    {
        // The cast truncates toward zero: BMI 22 at age 30 gives 17.1 → 17 for a man and 27.9 → 27
        // for a woman.
        return (int)(bmi * 1.2 + age * 0.23F - 5.4F - (man?1:0) * 10.8F);
    }

    /**
     * Returns THIN below the band's lower bound, FAT above its upper bound, else GOOD; for a man
     * aged 30 or younger, 14 to 20 is GOOD.
     */
    public int checkFate(int fatrate, int age, boolean man)
    {
        if(man)
        {
            if(age<=30)
            {
                if(fatrate<14)
                    return FATRATE_THIN;
                else if(fatrate>20)
                    return FATRATE_FAT;
                else if(fatrate>25)
                    return FATRATE_FAT;
            }
            else
            {
                if(fatrate<17)
                    return FATRATE_THIN;
                else if(fatrate>23)
                    return FATRATE_FAT;
                else if(fatrate>25)
                    return FATRATE_FAT;
            }
        }
        else
        {

            if(age<=30)
            {
                if(fatrate<17)
                    return FATRATE_THIN;
                else if(fatrate>24)
                    return FATRATE_FAT;
                else if(fatrate>30)
                    return FATRATE_FAT;
                    
            }
            else
            {
                if(fatrate<20)
                    return FATRATE_THIN;
                else if(fatrate>27)
                    return FATRATE_FAT;
                else if(fatrate>30)
                    return FATRATE_FAT;
            }
        }
        return FATRATE_GOOD;
    }

    public float getBurnFatHeartRate(int age, int strength)
    {
        // (220-age)*strength is int arithmetic before the float division: age 30 and strength 60
        // give 11400 / 100 = 114.0.
        return ((220-age)*strength/100f);
    }
    
}
