/*
 * Outcome of an instance check: OK or NOT_OK.
 */
package bps.module.bct.constant;

public enum TestStatusEnum {
    OK,NOT_OK
}
