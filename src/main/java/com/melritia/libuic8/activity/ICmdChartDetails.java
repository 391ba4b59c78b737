/*
 * Commands on chart detail rows by position: save a color code, link, unlink; Serializable so
 * implementations can be serialized.
 */
package com.melritia.libuic8.activity;

import java.io.Serializable;

public interface ICmdChartDetails extends Serializable
{
    void save(final int position, final String color_code);
    void link(final int position);
    void unlink(final int position);
}
