/*
 * Sample class in a subpackage fetching one text through Localizer.getString.
 */
package com.acme.ui;

public class Menu {
    String open = Localizer.getString("Open file");
}
