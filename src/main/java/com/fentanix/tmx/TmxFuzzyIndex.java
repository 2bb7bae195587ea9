package com.fentanix.tmx;

/**
 * A memory that keeps a fuzzy index, one of the owners WkFuzzyIndex can be set up for.
 */
public interface TmxFuzzyIndex
{
}
