/*
 * Declares an empty public class with no fields or methods.
 */
package com.hp.ov.portal.core;

public class ViewProfile
{
}
