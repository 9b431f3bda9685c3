package com.design.rdev.iamdating;

/**
 * Placeholder type: AdminCP declares a field of this type but never creates or uses it.
 */
public class ItemPositionObject {
}
