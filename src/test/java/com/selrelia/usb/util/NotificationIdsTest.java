/*
 * Checks that NotificationIds numbers new ids from 1 upward and returns the same number for an id
 * it has seen before.
 */
package com.selrelia.usb.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class NotificationIdsTest {
	@Test public void sameIdSameNumberNewIdsCountUp() {
		NotificationIds n = new NotificationIds();
		assertEquals(1, n.getUniqueIdentifier("a"));
		assertEquals(2, n.getUniqueIdentifier("b"));
		assertEquals(1, n.getUniqueIdentifier("a"));
		assertEquals(3, n.getUniqueIdentifier("c"));
	}
}
