package com.ralvotec.security.model;

/**
 * Outcome of the last scan; stored lower case under the setting "scannerStatus".
 */
public enum ScannerState {
	NONE, SUCCESS, INFECTED, CAUTION
}
