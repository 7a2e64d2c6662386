/*
 * Prints "Main: " and the current date and time when run.
 */
package com.pelvofen.atg.ggjava;

import java.util.Date;

public class Main {
    public static void main(String[] args) {
        // Date's toString uses the JVM's default time zone.
        System.out.println("Main: " + new Date());
    }
}
