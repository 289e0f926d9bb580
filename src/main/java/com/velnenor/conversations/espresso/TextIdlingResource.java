/*
 * Declares an interface with no methods, so implementing it only marks a type.
 */
package com.velnenor.conversations.espresso;

public interface TextIdlingResource {
}
