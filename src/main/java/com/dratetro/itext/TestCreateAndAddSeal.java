/*
 * An empty class; it declares no fields or methods.
 */
package com.dratetro.itext;

public class TestCreateAndAddSeal {

}
