/*
 * Declares no fields or methods, so instances carry no criteria.
 */
package bps.module.bct.filter;

public class UpdateTaskFilter {
}
