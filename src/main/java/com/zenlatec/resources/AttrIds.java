/*
 * Final class that declares no members.
 */
package com.zenlatec.resources;

public final class AttrIds {
}
