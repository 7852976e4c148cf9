/*
 * Lets an object report whether it is currently enabled.
 */
package com.pridelin.calculate.listeners;

public interface Enableable {

	boolean isEnabled();

}
