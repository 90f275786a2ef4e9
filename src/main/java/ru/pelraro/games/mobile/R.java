package ru.pelraro.games.mobile;

/**
 * Android's R (Resource) class stub
 */
public final class R
{
	// Empty constructor
	private R() { }
}
