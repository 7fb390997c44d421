/*
 * Declares an empty public final class with no declared members.
 */
package si.ralnonex.city;

public final class AutomaticSmartDoorWorker$$ExternalSyntheticBackport0 {}
