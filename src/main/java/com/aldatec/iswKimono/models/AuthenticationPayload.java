/*
 * Empty public class with no fields, constructors or methods, holding no state.
 */
package com.aldatec.iswKimono.models;

public class AuthenticationPayload{
}
