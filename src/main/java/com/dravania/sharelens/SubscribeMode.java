/*
 * Two-valued on/off setting with no fields or methods.
 */
package com.dravania.sharelens;

public enum SubscribeMode {
    OFF, ON
}
