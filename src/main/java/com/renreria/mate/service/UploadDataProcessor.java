/*
 * Declares an empty public class with no fields or methods.
 */
package com.renreria.mate.service;

public class UploadDataProcessor {
}
