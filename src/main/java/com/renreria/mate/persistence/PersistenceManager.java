package com.renreria.mate.persistence;

/**
 * Implements DataPersistenceManager and adds no members of its own.
 */
public class PersistenceManager implements DataPersistenceManager {

}
