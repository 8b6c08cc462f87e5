/*
 * Declares an empty class with no fields or methods.
 */
package com.renreria.mate.cloud;

public class CloudToDbDataHandler {
}
