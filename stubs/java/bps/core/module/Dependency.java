// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.module;

/**
 * Another module a module needs; the stand-in loads one module only and reads none.
 */
public class Dependency {
}
