/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.velnenor.jms.util;

public class Constants {
}
