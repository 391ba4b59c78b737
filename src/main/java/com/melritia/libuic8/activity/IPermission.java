/*
 * Holds a permission flag as a Boolean object, which may therefore be null.
 */
package com.melritia.libuic8.activity;

public interface IPermission
{
    void setPermission(final Boolean permission);
    Boolean getPermission();
}
