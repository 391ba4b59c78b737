package com.melritia.libuic8.util;

import java.io.Serializable;

/**
 * This class to manage how a custom keyboard will show itself based on key type(TYPE)
 * TEXT shows title, action that mapped to this key will be fired and vice versa.
 * There are additional properties to customize behavior of subtitle like size in text, color in text,
 * background in text
 */
public class MyKey implements Serializable
{
    public MyKey()
    {

    }
    /**
     * Boxed fields allow null for values that are not given.
     */
    public MyKey(TYPE type,
                 String title, Integer titleAppearance,
                 String subtitle, Integer subtitleColor, Float subtitleSize, Integer background, Boolean isFraction)
    {
        this.type= type;
        this.title = title;
        this.titleAppearance = titleAppearance;
        this.subtitle = subtitle;
        this.subtitleColor = subtitleColor;
        this.subtitleSize = subtitleSize;
        this.background = background;
        this.isFraction = isFraction;
    }

    public enum TYPE
    {
        TEXT,
        ACTION

    }
    /**
     * Every field must stay Serializable; the enum and boxed types already are.
     */
    public TYPE type;
    public String title;
    Integer titleAppearance;
    public String subtitle;
    Integer subtitleColor;
    Float subtitleSize;
    Integer background;
    public Boolean isFraction;
}
