package com.fenbenor.data

/**
 * Marker interface with no members to implement.
 */
interface Syncable
