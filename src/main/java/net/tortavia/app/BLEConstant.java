/*
 * Declares an empty class with no fields or methods.
 */
package net.tortavia.app;

public class BLEConstant {
	
}
