/*
 * The three ways a purchase flow can end: completed, failed or cancelled.
 */
package com.torvibex.container;

/** How a purchase flow ended. */
public enum PurchaseResult {
    SUCCESS,
    ERROR,
    CANCELED
}
