package com.fentanix.alignment;

/**
 * Thrown when an Aligner is used before it is initialised. Callers only catch it.
 */
public class UninitialzedAlignerException extends Exception {
}
