/*
 * Sample class fetching two texts, one through a fully qualified Localizer call.
 */
package com.acme;

public class Dialog {
    String ok = com.talriro.utility.Localizer.getString("OK");
    String quit = Localizer.getString("Quit");
}
