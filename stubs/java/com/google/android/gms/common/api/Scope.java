// Stand-in for Play services' Scope: a token naming a permission that a client is built with.
package com.google.android.gms.common.api;

public final class Scope
{
}
