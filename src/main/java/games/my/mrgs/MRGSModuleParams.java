/*
 * Contract for per-module settings objects that can produce a copy of themselves.
 */
package games.my.mrgs;

/**
 * Typed settings of one SDK module, handed to the modules at start keyed by their class.
 */
public interface MRGSModuleParams {

    MRGSModuleParams copy();
}
