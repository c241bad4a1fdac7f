/*
 * Sample class whose two fields hold texts fetched through Localizer.getString.
 */
package com.acme;

public class App {
    String title = Localizer.getString("Job monitor");
    String quit = Localizer.getString("Quit");
}
