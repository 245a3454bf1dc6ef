package com.ibm.team.repository.common;

/**
 * Marker of a model item; the item marshaller reads and writes classes implementing it.
 */
public interface IItem {
}
