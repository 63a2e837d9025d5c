/*
 * Stand-in for Google Play services' Api (play-services-base): the token of an API added to a GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
}
