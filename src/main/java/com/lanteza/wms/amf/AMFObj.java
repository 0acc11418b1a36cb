/*
 * Declares an empty class with no fields or behavior of its own.
 */
package com.lanteza.wms.amf;

public class AMFObj
{
}
