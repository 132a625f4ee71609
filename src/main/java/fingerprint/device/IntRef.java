/*
 * Mutable int holder that reuses IddkEnum's public value and Number conversions, adding no members
 * of its own.
 */
package fingerprint.device;

public final class IntRef extends IddkEnum {
}
