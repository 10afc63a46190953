/*
 * Empty class that declares no members or behaviour of its own.
 */
package com.lorvinor.wordmate;

public final class WordmateApplication_ComponentTreeDeps {}
