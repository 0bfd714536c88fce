/*
 * Mutable user profile with defaults: age 25, height 175, weight 75, step length 50 and a target
 * of 10000, kept until the setters change them. sex is an int code. The Resources-taking methods
 * look text up in string arrays, and the unit methods return only a unit suffix.
 */
package com.dranolia.healthbracelets.utils;

import android.content.res.Resources;

import com.dranolia.healthbracelets.R;

public class User {
    String name;
    int age = 25;
    int sex;
    int height = 175;
    int weight = 75;
    int stepLength = 50;
    String other;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {

        return age;
    }

    public String getAgeStr(Resources res) {
        return "";
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getSex() {
        return sex;
    }

    /**
     * 0 maps to the first sexArray entry and any other value to the second, so the array needs at
     * least two entries.
     */
    public String getSexStr(Resources res) {
        String[] sexs = res.getStringArray(R.array.sexArray);
        return sex == 0 ? sexs[0] : sexs[1];
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns only the unit text, without the height value.
     */
    public String getHeightStr() {
        return " cm";
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public String getWeightStr() {
        return " kg";
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getStepLength() {
        return stepLength;
    }

    public String getStepLengthStr() {
        return " cm";
    }

    public void setStepLength(int stepLength) {
        this.stepLength = stepLength;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    int target = 10000;

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }
}
