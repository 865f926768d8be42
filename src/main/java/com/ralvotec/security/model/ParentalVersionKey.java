package com.ralvotec.security.model;

/**
 * Settings keys of the parental-control category versions; the constant's name is the key.
 */
public enum ParentalVersionKey {
	pcversion1
}
